/*
 * Holds a diffed list of Menu entries, each shown as a single TextView with its title. The
 * holders' click and focus handlers read the listener fields when the event fires, so listeners
 * set after binding still take effect.
 */
package app.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.diff.ItemDiffCallback
import app.ext.layoutInflator
import com.phqdeluxe.qd.R
import com.welbera.dataprovider.models.Menu

/** A menu list; a click selects an entry, focus reports it. Listeners get the position and entry. */
class MenuListAdapter : ListAdapter<Menu, MenuListAdapter.MenuViewHolder>(ItemDiffCallback()) {

    private var selectedListener: ((Int, Menu?) -> Unit)? = null
    private var focusListener: ((Int, Menu?) -> Unit)? = null

    fun setOnItemSelectedListener(listener: (Int, Menu?) -> Unit) {
        selectedListener = listener
    }

    fun setOnItemFocusListener(listener: (Int, Menu?) -> Unit) {
        focusListener = listener
    }

    inner class MenuViewHolder(val view: TextView) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                // The position is read when the event fires. getOrNull gives a null entry when it
                // is NO_POSITION (-1) or past the list, for example during a removal.
                selectedListener?.invoke(bindingAdapterPosition, currentList.getOrNull(bindingAdapterPosition))
            }
            // Only focus gains are reported; losing focus calls nothing.
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) focusListener?.invoke(bindingAdapterPosition, currentList.getOrNull(bindingAdapterPosition))
            }
        }
    }

    /**
     * The item layout's root must be a TextView, or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MenuViewHolder(parent.layoutInflator.inflate(R.layout.item_menu, parent, false) as TextView)

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.view.text = getItem(position).title
    }
}
