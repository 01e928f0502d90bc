/*
 * Shows each category's name, with a lock icon only when it is locked, and passes the chosen
 * category to one listener. A long press reports the item on every device, while a plain click
 * reports it only when the isTV resource is false. Every row is looked up by position in the
 * current list, so a missing or stale position is ignored instead of throwing.
 */
package parental.categories

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.ext.inflaterOf
import app.main.SelectableViewHolder
import com.welbera.androidiptv.databinding.ItemLockCategoryBinding
import com.welbera.dataprovider.models.Category
import com.phqdeluxe.qd.R
import app.diff.ItemDiffCallback

class CategoryLockAdapter :
    ListAdapter<Category, CategoryLockAdapter.CategoryViewHolder>(ItemDiffCallback()) {

    /**
     * While this is null, presses do nothing; when set, it gets the Category at the pressed
     * position.
     */
    var categoryClickListener: ((Category) -> Unit)? = null

    inner class CategoryViewHolder(private val binding: ItemLockCategoryBinding) :
        SelectableViewHolder(binding.root) {

        init {
            binding.root.setOnLongClickListener {
                // adapterPosition can be -1 while the layout changes, and itemAt then returns
                // null, so the press is dropped.
                itemAt(adapterPosition)?.run {
                    categoryClickListener?.invoke(this)
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same touch.
                true
            }

            // On TV devices only a long press toggles the lock
            binding.root.setOnClickListener { v ->
                if(!v.context.resources.getBoolean(R.bool.isTV)) {
                    itemAt(adapterPosition)?.run {
                        categoryClickListener?.invoke(this)
                    }
                }
            }
        }

        fun bind(item: Category) {
            binding.title.text = item.name
            if(item.isLocked) {
                binding.lockIcon.setImageResource(R.drawable.ic_lock)
            } else {
                // The icon must be cleared because holders are recycled; otherwise a row that last
                // showed a locked category would keep the lock.
                binding.lockIcon.setImageDrawable(null)
            }
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(
            ItemLockCategoryBinding.inflate(
                parent.inflaterOf(),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        itemAt(position)?.run {
            holder.bind(this)
        }
    }

    /**
     * getOrNull gives null for any index outside 0 until size, for example -1 or size.
     */
    private fun itemAt(position: Int) = currentList.getOrNull(position)
}
