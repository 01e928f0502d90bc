/*
 * Gives the player screen typed access to its video surface, play icon and info text. inflate
 * creates the layout and passes what the inflater returns to bind, which looks the three views up
 * by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R
import player.PlayerSurfaceView

/** Hand-written view binding for R.layout.fragment_player (no binding compiler here). */
class FragmentPlayerBinding(
    val root: View,
    val videoView: PlayerSurfaceView,
    val ivPlayMedia: ImageView,
    val txtInfo: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.fragment_player, parent, attachToParent))

        /**
         * requireViewById throws if an id is absent, so a mismatched layout fails here rather than
         * later.
         */
        fun bind(view: View) = FragmentPlayerBinding(
            view,
            ViewCompat.requireViewById(view, R.id.video_view),
            ViewCompat.requireViewById(view, R.id.iv_play_media),
            ViewCompat.requireViewById(view, R.id.txt_info)
        )
    }
}
