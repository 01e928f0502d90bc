/*
 * Plays a movie once both the movie result and canPlay are available, records it in history and
 * reports watch status every five seconds. Playback starts from three places: the movieResult
 * observer, the canPlay observer and onResume. Each needs canPlay to be true and a non-null movie,
 * and the two observers also apply the resume position when resume is enabled. A fixed-rate timer
 * is started in onViewCreated and cancelled in onDestroyView, and it posts each status check to
 * the view's thread.
 */
package com.welbera.androidiptv.player.movies

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import ui.player.BasePlayerFragment
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.Movie
import com.phqdeluxe.qd.R
import app.ext.appComponent
import movieplayer.MovieSettingsViewModel
import movieplayer.MovieViewModel
import playback.VideoRequest
import app.utils.TimeUtils
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.fixedRateTimer

class MoviePlayerFragment : BasePlayerFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        appComponent.moviePlayerComponent().create().inject(this)
    }

    override val progressView: MovieViewModel by viewModels { viewModelFactory }

    private val settingsViewModel: MovieSettingsViewModel by navArgs()

    /**
     * Owned by this fragment; replaced in startWatchStatusTimer and cancelled there and in
     * onDestroyView.
     */
    private var refreshTimer: Timer? = null

    private fun playMovie(movie: Movie) {
        // Without a user or server nothing is played or saved; the assertions at the URL line rely
        // on these checks.
        progressView.user() ?: return
        progressView.server() ?: return

        with(movie) {
            // History is saved on every playMovie call, timestamped now; a null name or icon is
            // stored as an empty string.
            progressView.saveHistory(
                History(
                    id(),
                    "movie",
                    name() ?: "",
                    icon() ?: "",
                    System.currentTimeMillis()
                )
            )
        }

        mediaPlayer.play(
            VideoRequest().also {
                it.url = movie.streamUrl(progressView.user()!!, progressView.server()!!)
                it.autoStart = false
                it.delayMs = 3000
                it.showControls = true
                it.timeoutMs = 4000
                it.keepScreenOn = true
                it.isFullscreen = true
                it.title = getString(R.string.app_name)
            }
        )

        mediaPlayer.seekTo(progressView.position())

        // The last movie id is recorded only after the play request and seek.
        progressView.setLastMovieId(movie.id())
    }

    private fun startWatchStatusTimer() {
        // Cancelling any earlier timer keeps repeated calls from running several timers at once.
        refreshTimer?.cancel()
        // The timer task runs on a background thread, with a first run immediately and then one
        // every 5000 ms.
        refreshTimer = fixedRateTimer(initialDelay = 0L, period = 5000L) {
            // Player and view model are accessed on the view's thread; if the view is gone, that
            // tick is skipped.
            view?.post {
                // "watched" applies when 2 minutes (120000 ms) or less remain. Example: length
                // 5400000 and position 5300000 leave 100000, so the status is "watched"; at
                // 5000000, 400000 remain, so it is "watching".
                val status =
                    if(mediaPlayer.getLength() - mediaPlayer.currentPosition() > TimeUnit.MINUTES.toMillis(2))
                        "watching"
                    else
                        "watched"

                progressView.reportWatchStatus(mediaPlayer.currentPosition(), status)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Until canPlay is true, its observer starts playback; once it is, a resume (after onPause
        // released the player) starts it again.
        if(progressView.canPlay().value != true) return

        // Nothing happens if the movie has not been loaded yet; its observer plays it when it
        // arrives.
        val movieResult = progressView.movieResult().value ?: return

        playMovie(movieResult)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        startWatchStatusTimer()

        progressView.movieResult().observe(viewLifecycleOwner) {
            TimeUtils.log("MovieResult returned")
            if(progressView.canPlay().value == true && it != null){
                if(settingsViewModel.resumeEnabled()) {
                    // A movie with no last position resumes from 0.
                    progressView.setResumePosition(it.lastPosition() ?: 0L)
                }
                playMovie(it)
            }
        }

        progressView.canPlay().observe(viewLifecycleOwner) {
            TimeUtils.log("Can Play returned")
            // This covers canPlay turning true after the movie has already loaded; the movieResult
            // observer covers the reverse order.
            if(it) {
                val movieResult = progressView.movieResult().value ?: return@observe
                if(settingsViewModel.resumeEnabled()) {
                    progressView.setResumePosition(movieResult.lastPosition() ?: 0L)
                }
                playMovie(movieResult)
            }
        }

        progressView.movieInfo().observe(viewLifecycleOwner) {
            controllerView.setTitle(it.title())
            // Duration is in seconds and converted to milliseconds, so 5400 becomes 5400000; a
            // null duration leaves the length unchanged.
            it.duration?.let { seconds -> mediaPlayer.length = seconds * 1000L }
        }

        progressView.setResumeSettings(settingsViewModel.resumeSettings())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the status reports once the view is gone, since each tick reads the view.
        refreshTimer?.cancel()
    }
}
