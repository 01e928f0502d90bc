/*
 * Gives a context menu row typed access to its title text and arrow image; inflate creates the row
 * and hands the inflater's result to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.item_context_menu (no binding compiler here). */
class ItemContextMenuBinding(
    val root: View,
    val title: TextView,
    val imgArrow: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_context_menu, parent, attachToParent))

        /**
         * Each lookup throws if its id is missing, so the error shows up at binding time.
         */
        fun bind(view: View) = ItemContextMenuBinding(
            view,
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.img_arrow)
        )
    }
}
