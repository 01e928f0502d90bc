package localplayer

import androidx.lifecycle.ViewModel
import ui.player.PlaybackProgressView

class LocalViewModel(private val args: LocalSettingsViewModel) : ViewModel(), PlaybackProgressView {

    private var position = 0L

    fun filePath() = args.path()

    /** Where playback starts again: the start offset, then the last position heard. */
    fun position() = position

    fun setPlaybackOffset(offset: Long) {
        position = offset
    }

    override fun updatePosition(position: Long) {
        if (position > 0) this.position = position
    }
}
