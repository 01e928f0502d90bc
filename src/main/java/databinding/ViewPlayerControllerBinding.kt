/*
 * Gives the player controller typed access to its seek bar and four text views for title, clock
 * and times. inflate creates the layout with the given inflater and passes the result to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.view_player_controller (no binding compiler here). */
class ViewPlayerControllerBinding(
    val root: View,
    val seekBar: SeekBar,
    val txtTitle: TextView,
    val txtCurrentTime: TextView,
    val txtPlayingTime: TextView,
    val txtTotalTime: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.view_player_controller, parent, attachToParent))

        /**
         * The lookups run in constructor order and the first missing id throws, so a layout
         * lacking any of the five views fails here.
         */
        fun bind(view: View) = ViewPlayerControllerBinding(
            view,
            ViewCompat.requireViewById(view, R.id.seek_bar),
            ViewCompat.requireViewById(view, R.id.txt_title),
            ViewCompat.requireViewById(view, R.id.txt_current_time),
            ViewCompat.requireViewById(view, R.id.txt_playing_time),
            ViewCompat.requireViewById(view, R.id.txt_total_time)
        )
    }
}
