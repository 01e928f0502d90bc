/*
 * Shows sports events as poster tiles and reports focus gain, click and long click to optional
 * callbacks, passing the adapter position and the event. The callbacks are read from the adapter's
 * properties each time an event fires, so assigning them later still takes effect.
 */
package app.sports

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.ext.inflaterOf
import app.main.SelectableViewHolder
import coil.load
import com.welbera.dataprovider.models.SportsEvent
import databinding.ItemSportsEventBinding
import app.diff.ItemDiffCallback

class SportsEventAdapter :
    ListAdapter<SportsEvent, SportsEventAdapter.EventViewHolder>(ItemDiffCallback()) {

    var focusListener: ((Int, SportsEvent) -> Unit)? = null
    var clickListener: ((Int, SportsEvent) -> Unit)? = null
    var longClickListener: ((Int, SportsEvent) -> Unit)? = null

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = getItem(position) ?: return
        holder.bind(event)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        return EventViewHolder(
            ItemSportsEventBinding.inflate(
                parent.inflaterOf(),
                parent,
                false
            )
        )
    }

    inner class EventViewHolder(private val binding: ItemSportsEventBinding) :
        SelectableViewHolder(binding.root) {

        fun bind(item: SportsEvent) {
            // Listeners are replaced on every bind, so a recycled view reports the item it now
            // shows.
            binding.root.setOnClickListener {
                clickListener?.invoke(bindingAdapterPosition, item)
            }

            binding.root.setOnLongClickListener {
                longClickListener?.invoke(bindingAdapterPosition, item)
                // Returning true consumes the long press, so no click follows it.
                true
            }

            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    focusListener?.invoke(bindingAdapterPosition, item)
                }
            }

            // Coil loads the poster into the view asynchronously.
            binding.imgPoster.load(item.poster)
        }
    }
}
