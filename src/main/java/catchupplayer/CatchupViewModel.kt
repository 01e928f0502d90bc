package catchupplayer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.ChannelRepository
import app.ext.SettingsStore
import kotlinx.coroutines.launch
import u9.CategoryRepository
import ui.player.PlaybackProgressView

class CatchupViewModel(
    private val args: CatchupSettingsViewModel,
    private val settings: SettingsStore,
    private val channels: ChannelRepository,
    private val categories: CategoryRepository
) : ViewModel(), PlaybackProgressView {

    private var position = 0L

    fun user() = settings.user

    fun server() = settings.server

    fun catchup() = args.catchup()

    fun position() = position

    fun setPlaybackOffset(offset: Long) {
        position = offset
    }

    override fun updatePosition(position: Long) {
        if (position > 0) this.position = position
    }

    private val canPlay = MutableLiveData<Boolean>()

    init {
        viewModelScope.launch {
            canPlay.value = channels.getChannel(args.channel())?.let { !categories.isLocked(it.categoryId) } ?: true
        }
    }

    /** False while the channel's category is locked. */
    fun canPlay(): LiveData<Boolean> = canPlay
}
