package app.favorites

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemFavoriteBinding
import app.ext.layoutInflator
import app.main.SelectableViewHolder
import coil.load
import com.welbera.dataprovider.models.FavoriteWithData
import com.phqdeluxe.qd.R

/**
 * Holds its own list, replaced wholesale by updateItems and reordered in place by moveItem.
 */
class FavoritesAdapter : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>() {

    /**
     * Backing list for the grid. Holders read it by bindingAdapterPosition when events fire, so
     * its order must match what the adapter last reported.
     */
    private val items = mutableListOf<FavoriteWithData>()
    /**
     * A null listener means that event is ignored, because each call goes through ?.invoke.
     */
    private var clickListener: ((FavoriteWithData) -> Unit)? = null
    private var longClickListener: ((FavoriteWithData) -> Unit)? = null
    private var focusListener: ((FavoriteWithData) -> Unit)? = null
    /**
     * Returns the live list behind a read-only type, so later updates and moves show through it.
     */
    fun getItems(): List<FavoriteWithData> = items

    fun getClickListener(): ((FavoriteWithData) -> Unit)? {
        return clickListener
    }

    fun getLongClickListener() = longClickListener

    fun getFocusListener() = focusListener

    fun updateItems(newItems: List<FavoriteWithData>) {
        items.clear()
        items.addAll(newItems)
        // No diff is computed, so every row rebinds. An empty list clears the grid.
        notifyDataSetChanged()
    }

    /**
     * toPosition indexes the list after removal: moving 0 to 2 in [A, B, C] gives [B, C, A].
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Throws IndexOutOfBoundsException if fromPosition is out of range, or if toPosition is
        // greater than the size after removal. Only the list is reordered; no notify method is
        // called here.
        val item = items.removeAt(fromPosition)
        items.add(toPosition, item)
    }

    fun setClickListener(listener: ((FavoriteWithData) -> Unit)?) {
        this.clickListener = listener
    }

    fun setLongClickListener(listener: ((FavoriteWithData) -> Unit)?) {
        this.longClickListener = listener
    }

    fun setFocusListener(listener: ((FavoriteWithData) -> Unit)?) {
        this.focusListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        // attachToParent is false because RecyclerView attaches the row view itself.
        val binding = ItemFavoriteBinding.inflate(parent.layoutInflator, parent, false)
        return FavoriteViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        // position lies in 0 until items.size, the count given by getItemCount.
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class FavoriteViewHolder(
        private val binding: ItemFavoriteBinding
    ) : SelectableViewHolder(binding.root) {

        init {
            // Listeners are set once per holder and look up the item only when an event fires, so
            // a recycled holder reports whatever item it currently shows.
            binding.root.setOnFocusChangeListener { v, hasFocus ->
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
                val item = items[bindingAdapterPosition]
                if (hasFocus) {
                    // The focused poster grows by 5%, and losing focus restores it to 1.
                    v.scaleX = 1.05f
                    v.scaleY = 1.05f
                    // focusListener fires only on gaining focus, never on losing it.
                    focusListener?.invoke(item)
                } else {
                    v.scaleX = 1f
                    v.scaleY = 1f
                }
            }

            binding.root.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = items[bindingAdapterPosition]
                clickListener?.invoke(item)
            }
            binding.root.setOnLongClickListener {
                // Returning true consumes the long press even without a position, so no click
                // follows it.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener true
                val item = items[bindingAdapterPosition]
                longClickListener?.invoke(item)
                true
            }
        }

        /**
         * Both branches set scaleType because holders are reused between "live" and other items,
         * and a stale scale type would otherwise carry over.
         */
        fun bind(item: FavoriteWithData): Unit = with(binding) {
            // "live" posters are fitted whole. Other types get the vertical placeholder, also
            // shown on error, and are decoded at 200x300, a 2:3 poster.
            if (item.type == "live") {
                imgPoster.load(item.poster)

                imgPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            } else {
                imgPoster.scaleType = ImageView.ScaleType.CENTER_CROP
                imgPoster.load(item.poster) {
                    placeholder(R.drawable.vertical_poster)
                    error(R.drawable.vertical_poster)
                    size(200, 300)
                }
            }
        }
    }
}
