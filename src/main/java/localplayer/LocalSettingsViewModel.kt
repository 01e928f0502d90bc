package localplayer

import android.os.Bundle
import androidx.navigation.NavArgs

/** The local player's navigation arguments: the file's path and where to start, in ms. */
data class LocalSettingsViewModel(private val path: String, private val playbackOffset: Long) : NavArgs {
    fun path() = path

    fun playbackOffset() = playbackOffset

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            LocalSettingsViewModel(bundle.getString("path").orEmpty(), bundle.getLong("playbackOffset", 0))
    }
}
