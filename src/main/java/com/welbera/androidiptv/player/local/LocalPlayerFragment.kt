/*
 * Plays a local file fullscreen by turning the view model's file path into a file URL. After
 * injection on attach, onViewCreated applies the navigation-argument playback offset and posts
 * startPlayback one second later, with no canPlay check and no restart on resume.
 */
package com.welbera.androidiptv.player.local

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import ui.player.BasePlayerFragment
import com.phqdeluxe.qd.R
import app.ext.appComponent
import localplayer.LocalSettingsViewModel
import localplayer.LocalViewModel
import playback.VideoRequest

class LocalPlayerFragment : BasePlayerFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must run before progressView is first read, because its factory comes from this
        // injection.
        appComponent.localPlayerComponent().create().inject(this)
    }

    override val progressView: LocalViewModel by viewModels { viewModelFactory }

    private val settingsViewModel: LocalSettingsViewModel by navArgs()

    private fun startPlayback() {
        mediaPlayer.play(
            VideoRequest().also {
                it.url =  "file://${progressView.filePath()}"
                it.autoStart = false
                it.delayMs = 3000
                it.showControls = true
                it.timeoutMs = 4000
                it.keepScreenOn = true
                it.isFullscreen = true
                it.title = getString(R.string.app_name)
            }
        )
        // The seek follows play, so the stored position applies to the request just issued.
        mediaPlayer.seekTo(progressView.position())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The offset is set before the posted start, so the view model holds it when playback
        // begins.
        progressView.setPlaybackOffset(settingsViewModel.playbackOffset())
        view.postDelayed({
            startPlayback()
        }, 1000)
    }
}
