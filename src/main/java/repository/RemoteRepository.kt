/*
 * Fetches from and posts to the panel's API on the IO dispatcher, so the calls can come from
 * main-thread coroutines. It turns JSON answers into the app's models and models into JSON bodies.
 * Fields read with get* throw JSONException when absent; only a movie's name and icon fall back to
 * empty strings.
 */
package repository

import app.data.PanelApi
import app.data.objects
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.EpisodeInfo
import com.welbera.dataprovider.models.FavoriteWithData
import com.welbera.dataprovider.models.History
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.Season
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What the app asks of, and tells, the panel directly rather than through the synced catalogue. */
class RemoteRepository(private val api: PanelApi) {

    suspend fun getSeasons(series: Int) = withContext(Dispatchers.IO) {
        // Each array element becomes a Season from its id and name.
        JSONArray(api.get("/api/seasons", "series" to series)).objects().map { Season(it.getInt("id"), it.getString("name")) }
    }

    suspend fun getEpisodes(series: Int, season: Int) = withContext(Dispatchers.IO) {
        JSONArray(api.get("/api/episodes", "series" to series, "season" to season)).objects().map {
            Episode(it.getInt("id"), it.getString("title"), it.getString("container"), EpisodeInfo(it.getLong("duration")), it.getLong("position"))
        }
    }

    /**
     * getMovie and getMovieInfo each fetch this JSON on their own, so loading both makes two
     * requests.
     */
    private suspend fun movieJson(id: Int) = withContext(Dispatchers.IO) { JSONObject(api.get("/api/movie", "id" to id)) }

    suspend fun getMovie(id: Int) = movieJson(id).run {
        Movie(getInt("id"), optString("name"), optString("icon"), getInt("category_id"), getLong("position"), getString("container"))
    }

    suspend fun getMovieInfo(id: Int) = movieJson(id).run {
        // Here duration is read as an Int, while an episode's is read as a Long.
        MovieInfo(getString("name"), getBoolean("favorite"), getLong("position"), getInt("duration"), getDouble("rating"))
    }

    suspend fun saveHistory(history: History) = withContext(Dispatchers.IO) {
        api.post("/api/history", JSONObject().put("id", history.id).put("type", history.type).put("name", history.name)
            .put("icon", history.icon).put("time", history.time).toString())
    }

    suspend fun reportWatchStatus(id: Int, position: Long, status: String) = withContext(Dispatchers.IO) {
        api.post("/api/watch", JSONObject().put("id", id).put("position", position).put("status", status).toString())
    }

    /** Saves the user's order of favourites on the panel; the answer is the new favourites list. */
    suspend fun saveFavoritesOrder(favorites: List<FavoriteWithData>) = withContext(Dispatchers.IO) {
        // Only each favourite's type and stream_id are sent, in list order.
        val order = JSONArray(favorites.map { JSONObject().put("type", it.type).put("stream_id", it.streamId) })
        api.post("/api/favorites", order.toString())
        // The result is this order as a JSON string; what post returns is not used.
        order.toString()
    }
}
