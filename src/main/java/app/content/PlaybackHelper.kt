package app.content

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.ext.appComponent
import app.ext.isTvDevice
import app.main.MainFragmentDirections
import app.main.MainFragmentMobileDirections
import app.main.MainViewModel
import app.navigation.NavigationEvent
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.SeriesResult
import events.SeasonSelectedEvent
import kotlinx.coroutines.launch
import ui.seasons.SeasonsFragment

/** Opens what a content screen of the main screen chose. */
object PlaybackHelper {

    fun playMovie(fragment: Fragment, movie: Movie) {
        fragment.findNavController().navigate(
            if (fragment.isTvDevice()) MainFragmentDirections.actionToMoviePlayer(movie.id(), true)
            else MainFragmentMobileDirections.actionToMoviePlayer(movie.id(), true)
        )
    }

    /** Shows the series' seasons in the main screen's menu pane; back returns to the menu. */
    fun playSeries(fragment: Fragment, series: SeriesResult) {
        ViewModelProvider(fragment.requireParentFragment())[MainViewModel::class.java].navigationRequests.value =
            NavigationEvent(SeasonsFragment::class.java to bundleOf("series" to series.id), null to null, true)
    }

    /** Plays the chosen season's episodes from the first, from the main screen. */
    fun playSeason(fragment: Fragment, event: SeasonSelectedEvent) {
        fragment.lifecycleScope.launch(fragment.appComponent.handler) {
            val episodes = fragment.appComponent.remoteRepository.getEpisodes(event.seriesIndex, event.seasonId).toTypedArray()
            fragment.findNavController().navigate(
                if (fragment.isTvDevice()) MainFragmentDirections.actionToSeriesPlayer(episodes, 0, true)
                else MainFragmentMobileDirections.actionToSeriesPlayer(episodes, 0, true)
            )
        }
    }
}
