/*
 * Inflates the live TV controls layout into this frame and offers setters that find each child by
 * id and fill it: text fields, a logo that Coil loads from a URL, programme progress, and a play
 * or pause icon.
 */
package controls

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import coil.load
import com.phqdeluxe.qd.R

/** The live TV controls: channel, programme, clock and channel up/down buttons. */
class PlayerControlsView(context: Context) : FrameLayout(context) {

    enum class PlayingState { PLAYING, PAUSED }

    /**
     * Init blocks and property initializers run in declaration order, so this inflate must stay
     * above playBackward and playForward, whose lookups would otherwise throw on an empty view.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_player_controls, this, true)
    }

    private fun <T : View> view(id: Int): T = ViewCompat.requireViewById(this, id)

    val playBackward: View = view(R.id.play_backward)
    val playForward: View = view(R.id.play_forward)

    /**
     * The view is looked up again on every call rather than cached, and a missing id throws.
     */
    private fun text(id: Int, value: String?) {
        view<TextView>(id).text = value
    }

    fun setCurrentTime(time: String) = text(R.id.txt_current_time, time)

    fun setChannelName(name: String?) = text(R.id.txt_channel_name, name)

    fun setChannelNumber(number: String) = text(R.id.txt_channel_number, number)

    fun setChannelLogo(url: String?) {
        view<ImageView>(R.id.img_channel_logo).load(url)
    }

    fun setProgramTitle(title: String) = text(R.id.txt_program_title, title)

    fun setProgramDescription(description: String) = text(R.id.txt_program_description, description)

    fun setProgramStartTime(time: String) = text(R.id.txt_program_start, time)

    fun setProgramEndTime(time: String) = text(R.id.txt_program_end, time)

    fun setProgramProgress(progress: Int) {
        view<ProgressBar>(R.id.program_progress).progress = progress
    }

    fun setPlayingState(state: PlayingState) {
        // PLAYING shows lb_ic_play and PAUSED shows lb_ic_pause.
        view<ImageView>(R.id.img_playing_state).setImageResource(
            if (state == PlayingState.PLAYING) R.drawable.lb_ic_play else R.drawable.lb_ic_pause
        )
    }
}
