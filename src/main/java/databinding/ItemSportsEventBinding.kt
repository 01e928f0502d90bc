/*
 * Gives a sports event item typed access to its poster image; inflate creates the layout and bind
 * looks the image up by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.item_sports_event (no binding compiler here). */
class ItemSportsEventBinding(
    val root: View,
    val imgPoster: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_sports_event, parent, attachToParent))

        /**
         * requireViewById throws when the poster id is absent from the view.
         */
        fun bind(view: View) = ItemSportsEventBinding(
            view,
            ViewCompat.requireViewById(view, R.id.img_poster)
        )
    }
}
