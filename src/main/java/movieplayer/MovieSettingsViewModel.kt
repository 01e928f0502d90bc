package movieplayer

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The movie player's navigation arguments. resume: start where the user stopped; resumeSettings:
 * whether the player may resume at all.
 */
data class MovieSettingsViewModel(private val movie: Int, private val resume: Boolean, private val resumeSettings: Boolean) : NavArgs {
    fun movie() = movie

    fun resumeEnabled() = resume

    fun resumeSettings() = resumeSettings

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = MovieSettingsViewModel(
            bundle.getInt("movie", -1),
            bundle.getBoolean("resume", true),
            bundle.getBoolean("resumeSettings", true)
        )
    }
}
