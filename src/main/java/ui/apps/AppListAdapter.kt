/*
 * Shows app entries in a RecyclerView list, diffing updates through ItemDiffCallback, and passes
 * each row's click and gained focus to listeners held on the adapter. Each bind installs new view
 * listeners that capture the bound item, so a recycled row reports its current item. The adapter
 * listeners are read when the event fires, so setting them after rows are bound still takes
 * effect. notifyFocus reports focus for a position without any view event.
 */
package ui.apps

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.ext.layoutInflator
import app.main.SelectableViewHolder
import com.welbera.dataprovider.models.AppItem
import databinding.AppItemBinding
import app.diff.ItemDiffCallback
import coil.Coil
import coil.request.ImageRequest

class AppListAdapter : ListAdapter<AppItem, AppListAdapter.AppViewHolder>(ItemDiffCallback()) {
    inner class AppViewHolder(private val binding: AppItemBinding) : SelectableViewHolder(binding.root) {
        private fun onFocusChanged(item: AppItem, v: View, hasFocus: Boolean) {
            // Only gaining focus is reported; losing focus is ignored.
            if (hasFocus) {
                focusListener?.invoke(item)
            }
        }

        private fun onItemClicked(item: AppItem, v: View) {
            clickListener?.invoke(item)
        }

        fun bind(item: AppItem?) {
            // A null item returns early and leaves the row's previous listeners, poster and title
            // in place.
            if (item == null) {
                return
            }

            binding.root.setOnFocusChangeListener { view, hasFocus ->
                onFocusChanged(item, view, hasFocus)
            }
            binding.root.setOnClickListener { view ->
                onItemClicked(item, view)
            }
            // Load the poster at 250x150
            val poster = binding.imgPoster
            val imageUrl = item.imageUrl
            val imageLoader = Coil.imageLoader(poster.context)
            val request = ImageRequest.Builder(poster.context).data(imageUrl).target(poster)
            // Asks Coil to decode the poster at 250x150 instead of measuring the target view.
            request.size(250, 150)
            imageLoader.enqueue(request.build())
            binding.title.text = item.name
        }
    }

    var clickListener: ((AppItem) -> Unit)? = null
        private set
    var focusListener: ((AppItem) -> Unit)? = null
        private set

    fun setOnClickListener(listener: ((AppItem) -> Unit)?) { clickListener = listener }
    fun setOnFocusListener(listener: ((AppItem) -> Unit)?) { focusListener = listener }

    override fun onBindViewHolder(holder: AppListAdapter.AppViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return AppViewHolder(AppItemBinding.inflate(parent.layoutInflator, parent, false))
    }

    fun notifyFocus(position: Int) {
        // Positions at or past itemCount are ignored, so an empty list never calls the listener.
        if (position < itemCount) {
            focusListener?.invoke(getItem(position))
        }
    }
}
