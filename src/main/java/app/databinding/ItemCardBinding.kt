/*
 * Finds the card layout's icon, title and subtitle views once and keeps them with the root.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.item_card (no binding compiler here). */
class ItemCardBinding(
    val root: View,
    val imgIcon: ImageView,
    val title: TextView,
    val subtitle: TextView
) {
    companion object {
        /**
         * By default it inflates without attaching, leaving the caller to add the root.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_card, parent, attachToParent))

        /**
         * Each lookup throws if the view lacks that id, so a layout mismatch fails at bind time.
         */
        fun bind(view: View) = ItemCardBinding(
            view,
            ViewCompat.requireViewById(view, R.id.img_icon),
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.subtitle)
        )
    }
}
