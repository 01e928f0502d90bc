/*
 * Backs the catchup player by exposing the stored user and server and the argument's catchup, and
 * decides once, at creation, whether the channel may play, publishing that answer as LiveData.
 */
package catchupplayer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.data.CategoryRepository
import app.data.ChannelRepository
import app.ext.SettingsStore
import kotlinx.coroutines.launch
import ui.player.PositionViewModel

class CatchupViewModel(
    private val args: CatchupSettingsViewModel,
    private val settings: SettingsStore,
    private val channels: ChannelRepository,
    private val categories: CategoryRepository
) : PositionViewModel() {

    fun user() = settings.user

    fun server() = settings.server

    fun catchup() = args.catchup()

    private val canPlay = MutableLiveData<Boolean>()

    init {
        viewModelScope.launch {
            // An unknown channel id gives null and then true, so playback is allowed; a known
            // channel is allowed only when categories.isLocked reports its category as unlocked.
            canPlay.value = channels.getChannel(args.channel())?.let { !categories.isLocked(it.categoryId) } ?: true
        }
    }

    /** False while the channel's category is locked. */
    fun canPlay(): LiveData<Boolean> = canPlay
}
