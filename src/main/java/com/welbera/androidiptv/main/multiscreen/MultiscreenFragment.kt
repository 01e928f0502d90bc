/*
 * Shows up to two live streams at once. onViewCreated reads the user, the server and both player
 * items from settings, then, in a lifecycle coroutine, resolves a channel for each surface, builds
 * a VideoPlayer on that surface and starts the stream. Every player it creates is kept in players
 * so that onDestroyView can release it.
 */
package com.welbera.androidiptv.main.multiscreen

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.ext.appComponent
import com.phqdeluxe.qd.R
import kotlinx.coroutines.launch
import playback.PlaybackViewModel
import player.PlayerConfig
import player.PlayerSurfaceView
import player.VideoPlayer

/**
 * Two channels side by side: those of the first and second player items, or the first and second
 * channels when an item has none. The second is muted. A click plays that one on the main screen.
 */
class MultiscreenFragment : Fragment(R.layout.fragment_multiscreen) {

    /**
     * The view model is scoped to the activity, so the selectedChannel value written on click
     * lives on in the shared instance after this screen is popped.
     */
    private val playbackViewModel: PlaybackViewModel by activityViewModels { appComponent.viewModelFactory }
    private val players = mutableListOf<VideoPlayer>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val component = appComponent
        // Without a stored user or server the fragment returns early, and both surfaces stay
        // empty.
        val user = component.settings.user ?: return
        val server = component.settings.server ?: return
        val slots = listOf(
            ViewCompat.requireViewById<PlayerSurfaceView>(view, R.id.first_player) to component.settings.firstPlayerItem,
            ViewCompat.requireViewById<PlayerSurfaceView>(view, R.id.second_player) to component.settings.secondPlayerItem
        )
        lifecycleScope.launch(component.handler) {
            val channels = component.catalogue.channels()
            slots.forEachIndexed { index, (surface, item) ->
                val channel = component.channelRepository.getChannel(item.channelId) ?: channels.getOrNull(index) ?: return@forEachIndexed
                val player = component.videoPlayer().apply {
                    attachScope(lifecycleScope)
                    attachView(surface)
                }
                players += player
                // Each stream autoplays, with a 3000 ms timeout and retry turned on.
                player.load(PlayerConfig().apply {
                    setMedia(channel.streamUrl(user, server))
                    setAutoPlay(true)
                    setTimeoutMs(3000L)
                    setRetry(true)
                })
                player.setVolume(if (index == 0) 100f else 0f)
                surface.setOnClickListener {
                    playbackViewModel.selectedChannel.value = channel.id
                    findNavController().navigateUp()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        players.forEach(VideoPlayer::release)
        // Clearing the list keeps a recreated view from releasing these players a second time.
        players.clear()
    }
}
