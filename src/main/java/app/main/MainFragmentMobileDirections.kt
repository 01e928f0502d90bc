/*
 * Produces NavDirections for the movie, series, local-file and catchup player actions that start
 * from the mobile main fragment. A companion factory wraps the caller's values in a private data
 * class. That class supplies the matching navigation-graph action id and builds a fresh argument
 * Bundle on each read. The key names and value types written here must agree with what each player
 * destination reads.
 */
package app.main

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.phqdeluxe.qd.R
import java.io.Serializable

class MainFragmentMobileDirections {

    /**
     * When built through actionToMoviePlayer, movie and resume come from the caller, so the -1 and
     * true defaults are not used on that path.
     */
    private data class ActionMainFragmentMobileToMoviePlayerFragment(
        val movie: Int = -1,
        val resume: Boolean = true
    ) : NavDirections {
        override val actionId = R.id.action_mainFragmentMobile_to_moviePlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("movie", movie)
                result.putBoolean("resume", resume)
                return result
            }
    }

    private data class ActionMainFragmentMobileToSeriesPlayerFragment(
        val episodes: Array<Episode>,
        val index: Int,
        val resume: Boolean
    ) : NavDirections {
        override val actionId = R.id.action_mainFragmentMobile_to_seriesPlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                // The episodes array is stored as it is, along with the chosen index. Nothing here
                // checks that index falls inside the array.
                result.putParcelableArray("episodes",episodes)
                result.putInt("index",index)
                result.putBoolean("resume",resume)
                return result
            }
    }

    private data class ActionMainFragmentMobileToLocalPlayerFragment(
        val path: String
    ) : NavDirections {
        override val actionId = R.id.action_mainFragmentMobile_to_localPlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("path", path)
                return result
            }
    }

    private data class ActionMainFragmentMobileToCatchupPlayerFragment(
        val catchup: Catchup,
        val channel: Int
    ) : NavDirections {
        override val actionId = R.id.action_mainFragmentMobile_to_catchupPlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                // Checks the Catchup type at runtime to choose putParcelable or putSerializable.
                // If Catchup implements neither, each access to arguments throws
                // UnsupportedOperationException.
                if (Parcelable::class.java.isAssignableFrom(Catchup::class.java)) {
                    result.putParcelable("catchup", catchup)
                } else if (Serializable::class.java.isAssignableFrom(Catchup::class.java)) {
                    result.putSerializable("catchup", catchup as Serializable)
                } else {
                    throw UnsupportedOperationException(Catchup::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                result.putInt("channel", channel)
                return result
            }
    }

    /**
     * Entry points for callers, since the direction classes cannot be built from outside. Each one
     * hides its concrete type behind NavDirections.
     */
    companion object {
        fun actionToMoviePlayer(movieId: Int, resume: Boolean): NavDirections =
            ActionMainFragmentMobileToMoviePlayerFragment(movieId, resume)

        fun actionToSeriesPlayer(episodes: Array<Episode>, index: Int, resume: Boolean): NavDirections =
            ActionMainFragmentMobileToSeriesPlayerFragment(episodes, index, resume)

        fun actionToLocalPlayer(path: String): NavDirections =
            ActionMainFragmentMobileToLocalPlayerFragment(path)

        fun actionToCatchupPlayer(catchup: Catchup, channel: Int): NavDirections =
            ActionMainFragmentMobileToCatchupPlayerFragment(catchup, channel)
    }
}
