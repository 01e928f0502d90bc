package ui.player

/** Hears where playback is, in milliseconds, once a second. */
interface PlaybackProgressView {
    fun updatePosition(position: Long)
}
