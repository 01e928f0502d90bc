/*
 * Carries a catchup programme, a channel id, a start offset and a time format between screens;
 * fromBundle rebuilds them from the navigation bundle and the accessors read them back.
 */
package catchupplayer

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.welbera.dataprovider.models.Catchup

/** The catchup player's navigation arguments. timeFormat is how the stream URL writes the start. */
data class CatchupSettingsViewModel(
    private val catchup: Catchup,
    private val channel: Int,
    private val playbackOffset: Long,
    private val timeFormat: String
) : NavArgs {
    fun catchup() = catchup

    fun channel() = channel

    fun playbackOffset() = playbackOffset

    fun timeFormat() = timeFormat

    companion object {
        /**
         * Only catchup must be present, because the !! throws when that key is missing; a missing
         * channel reads as 0, a missing offset as 0, and timeFormat falls back to
         * yyyy-MM-dd:HH-mm.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = CatchupSettingsViewModel(
            BundleCompat.getParcelable(bundle, "catchup", Catchup::class.java)!!,
            bundle.getInt("channel"),
            bundle.getLong("playbackOffset", 0),
            bundle.getString("timeFormat") ?: "yyyy-MM-dd:HH-mm"
        )
    }
}
