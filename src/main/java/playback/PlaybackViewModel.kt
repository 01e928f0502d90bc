package playback

import androidx.lifecycle.ViewModel
import app.ext.SingleLiveEvent

/** Shared by the activity's screens: a channel to play fullscreen, and a request to close a player. */
class PlaybackViewModel : ViewModel() {
    val selectedChannel = SingleLiveEvent<Int>()
    val closeEvent = SingleLiveEvent<Int?>()
}
