/*
 * Keeps a row's title and its nested RecyclerView, found by id, for the row adapters.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.item_row (no binding compiler here). */
class ItemRowBinding(
    val root: View,
    val title: TextView,
    val list: RecyclerView
) {
    companion object {
        /**
         * With no parent, the root's layout parameters are not resolved; inside adapters, pass the
         * parent and false.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_row, parent, attachToParent))

        /**
         * Both lookups throw if the layout lacks the id, so a mismatch fails here rather than
         * later.
         */
        fun bind(view: View) = ItemRowBinding(
            view,
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.list)
        )
    }
}
