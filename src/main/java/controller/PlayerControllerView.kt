/*
 * A frame view that inflates the controller layout into itself at construction and offers setters
 * that write text and seek progress straight into the bound views.
 */
package controller

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import databinding.ViewPlayerControllerBinding

/** The video controller: title, clock, seek bar, and the playing and total times. */
class PlayerControllerView(context: Context) : FrameLayout(context) {

    /**
     * The binding is created once, with this view as parent, and every setter below writes through
     * it.
     */
    val binding = ViewPlayerControllerBinding.inflate(LayoutInflater.from(context), this, true)

    fun setTitle(title: String) {
        binding.txtTitle.text = title
    }

    fun setCurrentTime(time: String) {
        binding.txtCurrentTime.text = time
    }

    fun setPlayingTime(time: String) {
        binding.txtPlayingTime.text = time
    }

    fun setTotalTime(time: String) {
        binding.txtTotalTime.text = time
    }

    fun setProgress(progress: Int) {
        binding.seekBar.progress = progress
    }
}
