/*
 * Binds an app item's poster image and title: inflate creates the layout and bind resolves both
 * views under its root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.app_item (no binding compiler here). */
class AppItemBinding(
    val root: View,
    val imgPoster: ImageView,
    val title: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.app_item, parent, attachToParent))

        /**
         * This throws when img_poster or title is missing; with attachToParent true, the root and
         * the search scope become the parent.
         */
        fun bind(view: View) = AppItemBinding(
            view,
            ViewCompat.requireViewById(view, R.id.img_poster),
            ViewCompat.requireViewById(view, R.id.title)
        )
    }
}
