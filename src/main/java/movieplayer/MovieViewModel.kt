package movieplayer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.CategoryRepository
import app.ext.SettingsStore
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieInfo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import repository.RemoteRepository
import ui.player.PlaybackProgressView

/** Loads the movie of the arguments from the panel and reports the user's watching back to it. */
class MovieViewModel(
    private val args: MovieSettingsViewModel,
    private val settings: SettingsStore,
    private val remote: RemoteRepository,
    private val categories: CategoryRepository,
    private val handler: CoroutineExceptionHandler
) : ViewModel(), PlaybackProgressView {

    private val movie = MutableLiveData<Movie?>()
    private val info = MutableLiveData<MovieInfo>()
    private val canPlay = MutableLiveData<Boolean>()
    private var resumePosition = 0L
    private var resumeAllowed = true

    init {
        viewModelScope.launch(handler) {
            val loaded = remote.getMovie(args.movie())
            info.value = remote.getMovieInfo(args.movie())
            canPlay.value = !categories.isLocked(loaded.categoryId)
            movie.value = loaded
        }
    }

    fun user() = settings.user

    fun server() = settings.server

    fun movieResult(): LiveData<Movie?> = movie

    fun movieInfo(): LiveData<MovieInfo> = info

    /** False while the movie's category is locked. */
    fun canPlay(): LiveData<Boolean> = canPlay

    fun setResumeSettings(allowed: Boolean) {
        resumeAllowed = allowed
    }

    fun setResumePosition(position: Long) {
        resumePosition = position
    }

    /** Where playback starts: the resume position, or the start when resuming is not allowed. */
    fun position() = if (resumeAllowed) resumePosition else 0L

    override fun updatePosition(position: Long) {
        if (position > 0) resumePosition = position
    }

    fun setLastMovieId(id: Int) {
        settings.lastMovieId = id
    }

    fun saveHistory(history: History) {
        viewModelScope.launch(handler) { remote.saveHistory(history) }
    }

    /** Not before the movie is loaded: a report then would overwrite the position it resumes at. */
    fun reportWatchStatus(position: Long, status: String) {
        if (movie.value == null) return
        viewModelScope.launch(handler) { remote.reportWatchStatus(args.movie(), position, status) }
    }
}
