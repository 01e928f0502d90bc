package com.welbera.androidiptv.player.series

import android.os.Bundle
import androidx.core.os.BundleCompat
import app.ext.SettingsStore
import com.welbera.dataprovider.models.Episode
import ui.player.PositionViewModel

/** The episode of the series player's arguments ("episodes", "index", "resume") and where it is. */
class SeriesViewModel(args: Bundle, private val settings: SettingsStore) : PositionViewModel() {

    val episode: Episode? = BundleCompat.getParcelableArray(args, "episodes", Episode::class.java)
        ?.getOrNull(args.getInt("index")) as Episode?

    init {
        if (args.getBoolean("resume", true)) setPlaybackOffset(episode?.position ?: 0L)
    }

    fun user() = settings.user

    fun server() = settings.server
}
