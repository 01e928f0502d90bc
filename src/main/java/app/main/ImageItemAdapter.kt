/*
 * Shows ActionItem images in a RecyclerView, with list updates diffed by ItemDiffCallback. Each
 * view holder sets its picture from the item's imageRes. Clicks are passed to the adapter's
 * optional listener, which can be replaced or cleared at any time.
 */
package app.main

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.databinding.ItemImageSelectBinding
import app.diff.ItemDiffCallback
import app.ext.layoutInflator
import app.models.ActionItem

class ImageItemAdapter:
    ListAdapter<ActionItem, ImageItemAdapter.ImageItemViewHolder>(
        ItemDiffCallback()
    ) {

    private var onItemClickListener: ((ActionItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageItemViewHolder {
        return ImageItemViewHolder(
            ItemImageSelectBinding.inflate(parent.layoutInflator, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ImageItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun setOnItemClickListener(listener: ((ActionItem) -> Unit)?) {
        onItemClickListener = listener
    }

    fun getOnItemClickListener(): ((ActionItem) -> Unit)? {
        return onItemClickListener
    }

    inner class ImageItemViewHolder(private val binding: ItemImageSelectBinding):
        SelectableViewHolder(binding.root) {
        fun bind(item: ActionItem) {
            binding.root.setOnClickListener {
                // The item is looked up again when the click happens instead of using the bound
                // item, so a click made after a list change reports what is shown now. If the
                // position is NO_POSITION (-1), getOrNull yields null and the click is dropped.
                currentList.getOrNull(bindingAdapterPosition)?.let { action ->
                    getOnItemClickListener()?.invoke(action)
                }
            }
            binding.imgSelect.setImageResource(item.imageRes)
        }
    }
}
