package ui.player

import androidx.lifecycle.ViewModel

/** Where a player's playback starts again: the start offset, then the last position heard. */
abstract class PositionViewModel : ViewModel(), PlaybackProgressView {

    private var position = 0L

    fun position() = position

    fun setPlaybackOffset(offset: Long) {
        position = offset
    }

    override fun updatePosition(position: Long) {
        if (position > 0) this.position = position
    }
}
