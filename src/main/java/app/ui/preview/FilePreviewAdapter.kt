/*
 * Shows files as image previews in a RecyclerView, with updates diffed by ItemDiffCallback. On
 * each bind the holder builds a Coil ImageRequest that uses the file as data and the preview
 * ImageView as target. It then enqueues the request on the shared Coil image loader, which loads
 * the image asynchronously.
 */
package app.ui.preview

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemImagePreviewBinding
import app.diff.ItemDiffCallback
import app.ext.layoutInflator
import coil.Coil
import coil.request.ImageRequest
import java.io.File

class FilePreviewAdapter:
    ListAdapter<File, FilePreviewAdapter.ImageViewHolder>(ItemDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding =
            ItemImagePreviewBinding.inflate(parent.layoutInflator, parent, false)
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = getItem(position) ?: return
        holder.bindImage(item)
    }

    inner class ImageViewHolder(private val binding: ItemImagePreviewBinding):
        RecyclerView.ViewHolder(binding.root) {
        fun bindImage(item: File) {
            val imageView = binding.imgPreview
            val loader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(item)
                .target(imageView)
                .build()
            // enqueue returns immediately and the image is set when loading finishes. Coil ties
            // requests to the target view, so a newer request on a recycled holder replaces the
            // pending one.
            loader.enqueue(request)
        }
    }
}
