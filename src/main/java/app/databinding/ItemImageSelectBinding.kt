/*
 * Keeps the select item's root view and its image, found by id.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.item_image_select (no binding compiler here). */
class ItemImageSelectBinding(
    val root: View,
    val imgSelect: ImageView
) {
    companion object {
        /**
         * With no parent, the root's layout parameters are not resolved; inside adapters, pass the
         * parent and false.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_image_select, parent, attachToParent))

        /**
         * requireViewById throws when img_select is missing from the layout.
         */
        fun bind(view: View) = ItemImageSelectBinding(
            view,
            ViewCompat.requireViewById(view, R.id.img_select)
        )
    }
}
