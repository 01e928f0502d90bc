/*
 * Plays one series episode in the shared player UI. Its dependencies come from the series player
 * component, and on every resume it starts the episode's stream and seeks to the saved position.
 */
package com.welbera.androidiptv.player.series

import android.content.Context
import androidx.fragment.app.viewModels
import app.ext.appComponent
import com.phqdeluxe.qd.R
import playback.VideoRequest
import ui.player.BasePlayerFragment

/** Plays the given episode of a list, from where the user stopped when resuming. */
class SeriesPlayerFragment : BasePlayerFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection must finish before progressView is first read, because the viewModels delegate
        // creates it lazily with viewModelFactory.
        appComponent.seriesPlayerComponent().create().inject(this)
    }

    override val progressView: SeriesViewModel by viewModels { viewModelFactory }

    override fun onResume() {
        super.onResume()
        val episode = progressView.episode ?: return
        val user = progressView.user() ?: return
        val server = progressView.server() ?: return
        controllerView.setTitle(episode.title)
        mediaPlayer.play(VideoRequest().also {
            it.url = episode.streamUrl(user, server)
            it.showControls = true
            it.keepScreenOn = true
            it.isFullscreen = true
            it.title = getString(R.string.app_name)
        })
        // The seek comes after play. position() is the offset that SeriesViewModel set from
        // episode.position when resume was true; a missing episode, user or server returns earlier
        // and leaves the player idle.
        mediaPlayer.seekTo(progressView.position())
    }
}
