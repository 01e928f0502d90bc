package com.welbera.androidiptv.player.series

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.lifecycle.ViewModel
import app.ext.SettingsStore
import com.welbera.dataprovider.models.Episode
import ui.player.PlaybackProgressView

/** The episode of the series player's arguments ("episodes", "index", "resume") and where it is. */
class SeriesViewModel(args: Bundle, private val settings: SettingsStore) : ViewModel(), PlaybackProgressView {

    val episode: Episode? = BundleCompat.getParcelableArray(args, "episodes", Episode::class.java)
        ?.getOrNull(args.getInt("index")) as Episode?

    private var position = if (args.getBoolean("resume", true)) episode?.position ?: 0L else 0L

    fun user() = settings.user

    fun server() = settings.server

    fun position() = position

    override fun updatePosition(position: Long) {
        if (position > 0) this.position = position
    }
}
