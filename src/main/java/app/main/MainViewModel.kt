/*
 * Drives a TV channel player: it keeps the playlist of channel ids and the current position, looks
 * up the channel at that position through the channel repository, and polls the program repository
 * each second for what is airing on it. Every play request (playById, playAtIndex, playPlaylist,
 * nextChannel, prevChannel) first updates the playlist LiveData and then calls getCurrentMedia and
 * playChannel. playChannel replaces a single polling job. It also schedules WorkManager jobs for
 * favorites, watch status, the external player and the guide, and runs a playlist sync when the
 * last good one is over an hour old. A timer posts the clock every second and a push subscription
 * gathers messages for the logged-in user; onCleared stops both.
 */
package app.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.data.ChannelRepository
import app.data.EpgRepository
import app.data.ProgramRepository
import app.ext.MenuState
import app.ext.PushClient
import app.ext.SettingsStore
import app.ext.SingleLiveEvent
import app.models.ActionItem
import app.navigation.NavigationEvent
import app.utils.TimeUtils
import com.bugsnag.android.Bugsnag
import com.welbera.androidiptv.workmanager.ExternalPlayerWorker
import com.welbera.androidiptv.workmanager.FavoriteWorker
import com.welbera.androidiptv.workmanager.SyncWorker
import com.welbera.androidiptv.workmanager.WatchStatusWorker
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.PlayerItem
import model.PushMessage
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Marker for currentListId meaning the loaded playlist did not come from a channel list, so
 * playAtIndex always loads again instead of moving within it.
 */
private const val REQUEST_ID = -1000

class MainViewModel(
    app: Application,
    private val syncRepository: EpgRepository,
    private val programRepository: ProgramRepository,
    private val channelRepository: ChannelRepository,
    private val settings: SettingsStore,
    private val notificationService: PushClient,
    private val handler: CoroutineExceptionHandler,
) : AndroidViewModel(app) {

    val userConfig: LiveData<UserConfig> = settings.userConfig

    val navigationRequests = SingleLiveEvent<NavigationEvent?>()
    val messages = SingleLiveEvent<Any?>()

    /** Push messages received for this user, listed by the sidebar's Messages option. */
    val receivedMessages = CopyOnWriteArrayList<PushMessage>()

    val dialogOptions = SingleLiveEvent<ActionItem>()

    /** What a content screen has in focus, null for nothing. */
    val focusedContent = MutableLiveData<Any?>()

    val exitRequest = SingleLiveEvent<Unit>()
    private val _newMessage = MutableLiveData<Unit>()
    val newMessage: LiveData<Unit>
        get() = _newMessage

    val volume = SingleLiveEvent<Float>()

    private val _channelOptions = MutableLiveData<List<ActionItem>>()
    val channelOptions: LiveData<List<ActionItem>>
        get() = _channelOptions

    val sidebarExpanded = SingleLiveEvent<Boolean>()

    /**
     * The single program-polling job; playChannel cancels the previous one before starting a new
     * one, and onCleared cancels whatever is left.
     */
    private var currentJob: Job? = null

    /**
     * Id of the list the current playlist was loaded from, or REQUEST_ID; playAtIndex compares
     * against it to choose between reusing the list and fetching a new one.
     */
    private var currentListId = REQUEST_ID

    private val _screenState = MutableLiveData(ScreenState.PREVIEW)
    val screenState: LiveData<ScreenState>
        get() = _screenState

    private val _playlistLiveData = MutableLiveData<PlayingMedia>()
    val playlistLiveData: LiveData<PlayingMedia>
        get() = _playlistLiveData

    val syncStatus = SingleLiveEvent<ProgressEvent>()

    private val _currentTimeLiveData = MutableLiveData<Long>()
    val currentTimeLiveData: LiveData<Long>
        get() = _currentTimeLiveData

    /**
     * java.util.Timer runs on its own thread, which keeps running until onCleared cancels it.
     */
    private val updateTimer = Timer()

    val nextPlayerItem: PlayerItem
        get() = settings.nextPlayerItem

    val previousPlayerItem: PlayerItem
        get() = settings.previousPlayerItem

    val firstPlayerItem: PlayerItem
        get() = settings.firstPlayerItem

    val secondPlayerItem: PlayerItem
        get() = settings.secondPlayerItem

    val menuState = MutableLiveData<MenuState>()

    private val _channelDirection = MutableLiveData<ChannelDirection>()
    val channelDirection: LiveData<ChannelDirection>
        get() = _channelDirection

    val server: Server?
        get() = settings.server

    val playlistName: String
        get() = settings.playlist.name

    val user: User?
        get() = settings.user

    /** Package of the outside app that plays live channels; empty plays them here. */
    fun urlLive(): LiveData<String> = settings.urlLive

    init {
        // The first tick comes after 500 ms and then one every 1000 ms on the timer thread, which
        // is why postValue is used instead of setting the value directly.
        updateTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                _currentTimeLiveData.postValue(System.currentTimeMillis())
            }
        }, 500, 1000)

        // The username is passed as both id and name with an empty email; with no user both are
        // null.
        Bugsnag.setUser(user?.username, "", user?.username)
        user?.username?.let { id ->
            notificationService.subscribe(id) {
                TimeUtils.log("received ${it.topic}")
                // Only messages aimed at this user's username are kept and announced.
                if (it.topic == id) {
                    receivedMessages.add(it)
                    _newMessage.postValue(Unit)
                }
            }
        }
    }

    val currentPlayerItem: PlayerItem
        get() = settings.currentPlayerItem

    private fun syncPlaylist() {
        Bugsnag.leaveBreadcrumb("Trying to sync playlist")
        // The value is set directly here, so this must run on the main thread; results from the
        // coroutine are posted instead.
        syncStatus.value = ProgressEvent(true, "Loading Data, Please wait..")
        viewModelScope.launch(handler) {
            // Only COMPLETED updates lastPlaylistUpdate, so after a failed or partial sync the
            // next syncIfStale call tries again.
            when (syncRepository.sync()) {
                EpgRepository.SyncResult.ERROR -> {
                    Bugsnag.leaveBreadcrumb("Error updating playlist")
                    syncStatus.postValue(ProgressEvent(false, "There was an error updating playlist"))
                }
                EpgRepository.SyncResult.COMPLETED_WITH_ERROR -> {
                    Bugsnag.leaveBreadcrumb("Playlist partially updated")
                    syncStatus.postValue(ProgressEvent(false, "Some of the data couldn't be updated"))
                }
                EpgRepository.SyncResult.COMPLETED -> {
                    Bugsnag.leaveBreadcrumb("Playlist updated successfully")
                    syncStatus.postValue(ProgressEvent(false, "Data updated successfully"))
                    settings.lastPlaylistUpdate = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * The Boolean tells the caller whether the call did anything: it is true only when it left
     * fullscreen.
     */
    fun exitFullscreen(): Boolean {
        return if (screenState.value == ScreenState.FULLSCREEN) {
            setScreenState(ScreenState.PREVIEW)
            true
        } else {
            false
        }
    }

    private val _currentProgram = MutableLiveData<Program?>()
    val currentProgram: LiveData<Program?>
        get() = _currentProgram

    /**
     * The loop looks up the current program every second and posts it; a channel without an EPG id
     * posts null, which clears the program. If channels change twice within a second, only the
     * loop for the last channel stays alive.
     */
    fun playChannel(channel: Channel) {
        currentJob?.cancel()
        currentJob = viewModelScope.launch(handler) {
            while (true) {
                ensureActive()
                val program = channel.epgChannelId?.let { programRepository.getCurrentProgram(it) }
                _currentProgram.postValue(program)
                delay(1000)
            }
        }
    }

    fun nextChannel() {
        // A missing playlist is treated like -1 from getNextIndex, so in both cases the call does
        // nothing.
        val index = playlistLiveData.value?.getNextIndex() ?: -1
        if (index != -1) {
            // The position is set synchronously before the launch, so getCurrentMedia, which reads
            // playlistLiveData.value, already sees the new index; channelDirection is set before
            // the channel is resolved.
            _playlistLiveData.value = playlistLiveData.value!!.copy(position = index)
            viewModelScope.launch {
                getCurrentMedia()?.let {
                    playChannel(it)
                }
            }
            _channelDirection.value = ChannelDirection.NEXT
        }
    }

    /**
     * The nested launch only calls playPlaylist, which turns the id into a one-item playlist and
     * resets currentListId.
     */
    fun playById(id: Int) {
        viewModelScope.launch {
            playPlaylist(0, listOf(id))
        }
    }

    /**
     * Example: list 5 is loaded as [10, 11, 12]. playAtIndex(12, 5) keeps it and sets position 2,
     * while playAtIndex(12, 7) fetches list 7's ids and sets currentListId to 7. If the id is not
     * in the list, indexOfFirst gives -1 and that becomes the position.
     */
    fun playAtIndex(id: Int, listId: Int) {
        viewModelScope.launch {
            // Same list as the current one: keep the loaded playlist and only move the position.
            // REQUEST_ID never counts as a list, even when currentListId still holds it.
            if (listId == currentListId && listId != REQUEST_ID) {
                // The !! holds because currentListId only gets a real list id in the branch below,
                // which also sets the playlist.
                val playing = playlistLiveData.value!!
                val indexOf = playing.playlist.indexOfFirst { it == id }
                _playlistLiveData.value = playing.copy(position = indexOf)
            } else {
                if (listId == REQUEST_ID) {
                    // A single channel becomes a one-item playlist, and currentListId is left as it
                    // was.
                    _playlistLiveData.value = PlayingMedia(listOf(id), 0)
                } else {
                    val channels = channelRepository.getChannelIds(listId)
                    val indexOf = channels.indexOfFirst { it == id }
                    _playlistLiveData.value = PlayingMedia(channels, indexOf)
                    currentListId = listId
                }
            }
            // Plays the channel at the new position and restarts the program poll; with an empty
            // playlist nothing is played.
            getCurrentMedia()?.let {
                playChannel(it)
            }
        }
    }

    fun playPlaylist(index: Int, playlist: List<Int>) {
        viewModelScope.launch {
            _playlistLiveData.value = PlayingMedia(playlist, index)
            // The loaded list is no category's any more, so a later pick from one loads it again
            currentListId = REQUEST_ID
            getCurrentMedia()?.let {
                Bugsnag.leaveBreadcrumb("Trying to play ${it.name} : ${it.id}")
                playChannel(it)
            }
        }
    }

    fun playMedia(media: Channel) {
        Bugsnag.leaveBreadcrumb("Trying to play ${media.name} : ${media.id}")
        playById(media.id)
    }

    /**
     * Mirror of nextChannel using getPreviousIndex, with the same -1 handling and order of steps.
     */
    fun prevChannel() {
        val index = playlistLiveData.value?.getPreviousIndex() ?: -1
        if (index != -1) {
            _playlistLiveData.value = playlistLiveData.value!!.copy(position = index)
            viewModelScope.launch {
                getCurrentMedia()?.let {
                    playChannel(it)
                }
            }
            _channelDirection.value = ChannelDirection.PREVIOUS
        }
    }

    fun setChannelOptions(options: List<ActionItem>) {
        _channelOptions.value = options
    }

    /**
     * On the first call, REPLACE installs fresh 15-minute schedules and the flag is then cleared,
     * so later calls keep the running schedules instead of restarting their period. The one-time
     * external player job is replaced on every call.
     */
    fun scheduleSync() {
        val policy = if (settings.isFirstSync) {
            ExistingPeriodicWorkPolicy.REPLACE
        } else {
            ExistingPeriodicWorkPolicy.KEEP
        }
        if (settings.isFirstSync) {
            Bugsnag.leaveBreadcrumb("Syncing data first time")
        }
        settings.isFirstSync = false
        Bugsnag.leaveBreadcrumb("Trying to sync data")
        WorkManager.getInstance(getApplication<Application>())
            .enqueueUniquePeriodicWork(
                "favorites",
                policy,
                PeriodicWorkRequest.Builder(FavoriteWorker::class.java, 15, TimeUnit.MINUTES).build()
            )
        WorkManager.getInstance(getApplication<Application>())
            .enqueueUniquePeriodicWork(
                "watchstatus",
                policy,
                PeriodicWorkRequest.Builder(WatchStatusWorker::class.java, 15, TimeUnit.MINUTES).build()
            )
        WorkManager.getInstance(getApplication<Application>())
            .enqueueUniqueWork(
                "externalplayer",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(ExternalPlayerWorker::class.java).build()
            )
    }

    /**
     * KEEP stops repeated calls from pushing back the 6-hour period of a guide job that is already
     * scheduled.
     */
    fun scheduleEpgUpdate() {
        Bugsnag.leaveBreadcrumb("Trying to Updating EPG")
        WorkManager.getInstance(getApplication<Application>())
            .enqueueUniquePeriodicWork(
                "guide",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS).build()
            )
    }

    /**
     * Example: if the last good sync was 61 minutes ago it syncs, and at 59 minutes it does not; a
     * value of 0 from a sync that never succeeded always syncs.
     */
    fun syncIfStale() {
        if (settings.lastPlaylistUpdate < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(60)) {
            syncPlaylist()
        }
    }

    /**
     * The timer, the polling job and the push subscription live outside viewModelScope's own
     * cleanup or beyond it, so each one is stopped here.
     */
    override fun onCleared() {
        super.onCleared()
        currentJob?.cancel()
        user?.let {
            notificationService.unsubscribe(it.username)
        }
        updateTimer.cancel()
    }

    fun setScreenState(state: ScreenState) {
        _screenState.value = state
    }

    /**
     * Returns null when there is no playlist or it is empty; otherwise the repository lookup runs
     * on the IO dispatcher.
     */
    suspend fun getCurrentMedia(): Channel? {
        return withContext(Dispatchers.IO) {
            val playing = playlistLiveData.value?.playlist
            if (playing.isNullOrEmpty()) {
                return@withContext null
            } else {
                return@withContext channelRepository.getChannel(playlistLiveData.value!!.currentItem)
            }
        }
    }

    /**
     * Runs the guide worker once under its own unique name, so the periodic "guide" schedule is
     * left alone; a pending forced run is replaced.
     */
    fun forceEpgUpdate() {
        Bugsnag.leaveBreadcrumb("Using force push to update EPG")
        WorkManager.getInstance(getApplication<Application>())
            .enqueueUniqueWork(
                "forceguide",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
            )
    }

    /**
     * Unlike syncIfStale, this syncs without checking how old the data is.
     */
    fun forceSync() {
        Bugsnag.leaveBreadcrumb("Using Force Sync to update playlist")
        syncPlaylist()
    }
}
