/*
 * Plays a catchup stream fullscreen once the view model reports that it can play. After
 * dependencies are injected on attach, onViewCreated applies the playback offset from the
 * navigation arguments, sets the title and schedules a delayed start. onResume starts at once when
 * canPlay is already true. Both paths run startPlayback, which builds the stream URL from the
 * catchup, user, server and time format, then seeks to the stored position.
 */
package com.welbera.androidiptv.player.catchup

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import ui.player.BasePlayerFragment
import catchupplayer.CatchupSettingsViewModel
import catchupplayer.CatchupViewModel
import com.phqdeluxe.qd.R
import app.ext.appComponent
import playback.VideoRequest
import app.utils.TimeUtils

class CatchupPlayerFragment : BasePlayerFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection must happen here, before progressView is first read, because the viewModels
        // delegate calls its factory lambda lazily on first access.
        appComponent.catchupPlayerComponent().create().inject(this)
    }

    override val progressView: CatchupViewModel by viewModels { viewModelFactory }

    private val settingsViewModel: CatchupSettingsViewModel by navArgs()

    /**
     * canPlay is checked again when the runnable fires, so a false or unset value at that moment
     * means no start.
     */
    private val delayedStart = Runnable { if (progressView.canPlay().value == true) startPlayback() }

    private fun startPlayback(){
        // Playback is skipped while user or server is null; the non-null assertions below rely on
        // these checks.
        progressView.user() ?: return
        progressView.server() ?: return

        mediaPlayer.play(
            VideoRequest().also {
                it.url = TimeUtils.streamUrl(
                    progressView.catchup(),
                    progressView.user()!!,
                    progressView.server()!!,
                    settingsViewModel.timeFormat()
                )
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

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The offset is set before any start, since playback begins no earlier than onResume or
        // the posted runnable.
        progressView.setPlaybackOffset(settingsViewModel.playbackOffset())

        controllerView.setTitle(progressView.catchup().title())

        // Starts 3000 ms after the view is created if canPlay is true by then. A resume with canPlay
        // true starts playback itself and drops this pending start.
        view.postDelayed(delayedStart, 3000)
    }

    override fun onResume() {
        super.onResume()
        if(progressView.canPlay().value != true) return
        // The pending start is removed so playback does not begin a second time when the delayed
        // runnable fires.
        view?.removeCallbacks(delayedStart)
        startPlayback()
    }
}
