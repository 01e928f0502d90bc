package app.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.content.ContentEvent
import app.data.Catalogue
import app.data.ChannelRepository
import app.ext.SingleLiveEvent
import app.navigation.BaseViewModel
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.FavoriteWithData
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.SeriesResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import repository.RemoteRepository

/** The user's favourites from the synced catalogue, their order, and what a click on one plays. */
class FavoritesViewModel(
    private val catalogue: Catalogue,
    private val channels: ChannelRepository,
    private val remote: RemoteRepository,
    private val handler: CoroutineExceptionHandler
) : BaseViewModel() {

    /** Position of the favourite being moved, -1 when not reordering. */
    val reorderIndex = MutableLiveData(-1)

    private val _favorites = MutableLiveData<List<FavoriteWithData>>()
    val favorites: LiveData<List<FavoriteWithData>>
        get() = _favorites

    val selectedChannel = MutableLiveData<Channel?>()
    val selectedMovie = SingleLiveEvent<Movie?>()
    val selectedSeries = SingleLiveEvent<SeriesResult?>()

    private val fetched = mutableMapOf<ContentEvent.PlayRequest, Any>()

    fun load() {
        _favorites.value = catalogue.favorites()
    }

    /** Starts fetching what a focused favourite would play, so that a click plays it at once. */
    fun requestPlay(request: ContentEvent.PlayRequest) {
        viewModelScope.launch(handler) { fetch(request) }
    }

    private suspend fun fetch(request: ContentEvent.PlayRequest) = fetched[request] ?: when (request.type) {
        ContentEvent.ContentType.MOVIE -> remote.getMovie(request.id)
        ContentEvent.ContentType.SERIES -> catalogue.series().first { it.id == request.id }
    }.also { fetched[request] = it }

    fun playMovie(id: Int) {
        viewModelScope.launch(handler) {
            selectedMovie.value = fetch(ContentEvent.PlayRequest(ContentEvent.ContentType.MOVIE, id)) as Movie
        }
    }

    fun playSeries(id: Int) {
        viewModelScope.launch(handler) {
            selectedSeries.value = fetch(ContentEvent.PlayRequest(ContentEvent.ContentType.SERIES, id)) as SeriesResult
        }
    }

    fun playChannel(id: Int) {
        viewModelScope.launch(handler) { selectedChannel.value = channels.getChannel(id) }
    }

    /** Saves the order on the panel and in the catalogue, so that it comes back after a reload. */
    fun saveFavoritesOrder(favorites: List<FavoriteWithData>) {
        val order = favorites.toList()
        viewModelScope.launch(handler) {
            catalogue.save("favorites", remote.saveFavoritesOrder(order))
        }
    }
}
