/*
 * Binds a context menu dialog's title and list: inflate creates the layout and bind resolves both
 * ids under the inflated view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.dialog_context_menu (no binding compiler here). */
class DialogContextMenuBinding(
    val root: View,
    val title: TextView,
    val recyclerView: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.dialog_context_menu, parent, attachToParent))

        /**
         * Both lookups are required and throw IllegalArgumentException on a missing id, so a
         * mismatched layout shows up at bind time.
         */
        fun bind(view: View) = DialogContextMenuBinding(
            view,
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.recycler_view)
        )
    }
}
