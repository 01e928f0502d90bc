/*
 * Builds the NavDirections for four navigation actions that leave the main fragment: movie,
 * series, local file and catchup playback. Callers go through the companion factory functions,
 * which return private data classes. In each one, actionId names the navigation-graph action, and
 * the arguments getter packs the fields into a new Bundle under fixed string keys every time it is
 * read. The receiving destinations have to read those same keys with matching types.
 */
package app.main

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Episode
import com.phqdeluxe.qd.R
import java.io.Serializable

class MainFragmentDirections {

    /**
     * The defaults of -1 and true only take effect when this class is built directly, because
     * actionToMoviePlayer always passes both values.
     */
    private data class ActionMainFragmentToMoviePlayerFragment(
        val movie: Int = -1,
        val resume: Boolean = true
    ) : NavDirections {
        override val actionId = R.id.action_mainFragment_to_moviePlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("movie", movie)
                result.putBoolean("resume", resume)
                return result
            }
    }

    private data class ActionMainFragmentToSeriesPlayerFragment(
        val episodes: Array<Episode>,
        val index: Int,
        val resume: Boolean
    ) : NavDirections {
        override val actionId = R.id.action_mainFragment_to_seriesPlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                // putParcelableArray needs Episode to be Parcelable. index is not checked against
                // the array here, so the receiver gets whatever position the caller chose.
                result.putParcelableArray("episodes",episodes)
                result.putInt("index",index)
                result.putBoolean("resume",resume)
                return result
            }
    }

    private data class ActionMainFragmentToLocalPlayerFragment(
        val path: String
    ) : NavDirections {
        override val actionId = R.id.action_mainFragment_to_localPlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("path", path)
                return result
            }
    }

    private data class ActionMainFragmentToCatchupPlayerFragment(
        val catchup: Catchup,
        val channel: Int
    ) : NavDirections {
        override val actionId = R.id.action_mainFragment_to_catchupPlayerFragment
        override val arguments: Bundle
            get() {
                val result = Bundle()
                // Chooses how to store catchup by checking the Catchup class at runtime:
                // Parcelable first, then Serializable. If it is neither, every read of arguments
                // throws, before channel is added.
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
     * Because the data classes are private, these functions are the only way to build these
     * directions. Each returns the plain NavDirections interface.
     */
    companion object {
        fun actionToMoviePlayer(movieId: Int, resume: Boolean): NavDirections =
            ActionMainFragmentToMoviePlayerFragment(movieId, resume)

        fun actionToSeriesPlayer(episodes: Array<Episode>, index: Int, resume: Boolean): NavDirections =
            ActionMainFragmentToSeriesPlayerFragment(episodes, index, resume)

        fun actionToLocalPlayer(path: String): NavDirections =
            ActionMainFragmentToLocalPlayerFragment(path)

        fun actionToCatchupPlayer(catchup: Catchup, channel: Int): NavDirections =
            ActionMainFragmentToCatchupPlayerFragment(catchup, channel)
    }
}
