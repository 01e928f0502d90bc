/*
 * Shows CardItem values as cards in a RecyclerView and diffs submitted lists with
 * ItemDiffCallback. Each view holder reads the adapter's focus and click callbacks when an event
 * fires, so a callback set through the setters also reaches cards that are already bound. A
 * focused card grows slightly and shrinks back when it loses focus.
 */
package app.home

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.databinding.ItemCardBinding
import app.diff.ItemDiffCallback
import app.ext.layoutInflator
import app.main.SelectableViewHolder
import app.models.CardItem
import coil.load

class CardAdapter : ListAdapter<CardItem, CardAdapter.CardViewHolder>(ItemDiffCallback()) {
    /**
     * Called with the adapter position and item when a card gains focus; while null, focus only
     * scales the card.
     */
    private var focusListener: ((Int, CardItem) -> Unit)? = null
    /**
     * Called with the adapter position and item when a card is clicked; while null, a click does
     * nothing beyond what the holder's listener does itself.
     */
    private var clickListener: ((Int, CardItem) -> Unit)? = null

    fun getFocusListener(): ((Int, CardItem) -> Unit)? {
        return focusListener
    }

    fun getClickListener(): ((Int, CardItem) -> Unit)? {
        return clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // attachToParent is false because the RecyclerView adds the view itself; the parent is
        // passed only so the layout params get resolved.
        val itemBinding = ItemCardBinding.inflate(parent.layoutInflator, parent, false)
        return CardViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun setFocusListener(listener: ((Int, CardItem) -> Unit)?) {
        this.focusListener = listener
    }

    fun setClickListener(listener: ((Int, CardItem) -> Unit)?) {
        this.clickListener = listener
    }

    inner class CardViewHolder(
        private val binding: ItemCardBinding
    ) : SelectableViewHolder(binding.root) {

        /**
         * Unlike the bind versions, these look the item up with getItem(bindingAdapterPosition) at
         * the moment the event fires.
         */
        init {
            binding.root.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // A scale of 1.01 enlarges the card by 1% around its pivot, which defaults to
                    // the centre of the view.
                    v.scaleX = 1.01f
                    v.scaleY = 1.01f
                    focusListener?.invoke(bindingAdapterPosition, getItem(bindingAdapterPosition))
                } else {
                    v.scaleX = 1f
                    v.scaleY = 1f
                }
            }

            binding.root.setOnClickListener {
                clickListener?.invoke(bindingAdapterPosition, getItem(bindingAdapterPosition))
            }
        }

        fun bind(item: CardItem) {
            // These listeners replace the ones set in init. Focus still scales the card, and
            // callbacks get the item captured at bind time.
            binding.root.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.scaleX = 1.01f
                    v.scaleY = 1.01f
                    // The card already holds focus here, so this call adds nothing to the focus
                    // state before the callback runs.
                    v.requestFocus()
                    focusListener?.invoke(bindingAdapterPosition, item)
                } else {
                    v.scaleX = 1f
                    v.scaleY = 1f
                }
            }
            
            binding.root.setOnClickListener {
                // Focus is requested first, so clicking an unfocused card runs the scaling and the
                // focus callback before the click callback.
                binding.root.requestFocus()
                clickListener?.invoke(bindingAdapterPosition, item)
            }
            
            // Coil loads iconRes into the ImageView asynchronously and replaces any image left
            // over from an earlier item in this recycled view.
            binding.imgIcon.load(item.iconRes)
            binding.title.text = item.title
            binding.subtitle.text = item.subtitle
        }
    }
}
