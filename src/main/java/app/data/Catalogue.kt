/*
 * Stores each panel section as raw JSON text under the app's files directory, announces each save
 * through updated, and parses sections into model objects on demand. Every reader reparses its
 * file on each call, and a missing file reads as an empty list. favorites() joins the favourites
 * section with the channel, movie and series sections by id.
 */
package app.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.FavoriteWithData
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.SeriesResult
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Maps indices 0 until length to objects; throws if any element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * The catalogue synced from the panel, kept on the device as one JSON file a section, so it
 * survives a restart.
 */
class Catalogue(context: Context) {

    private val dir = File(context.filesDir, "catalogue")
    private val _updated = MutableLiveData("")

    /** The section saved last, "" before any; screens built from the catalogue follow it. */
    val updated: LiveData<String>
        get() = _updated

    /**
     * Parsing first makes malformed JSON throw before the file is overwritten, so a bad download
     * leaves the old copy in place.
     */
    fun save(section: String, json: String) {
        JSONArray(json)
        dir.mkdirs()
        File(dir, "$section.json").writeText(json)
        // postValue lets save run off the main thread. Observers see the section name, and rapid
        // saves may collapse into the last one.
        _updated.postValue(section)
    }

    fun read(section: String): List<JSONObject> =
        File(dir, "$section.json").takeIf { it.exists() }?.let { JSONArray(it.readText()).objects() }.orEmpty()

    fun categories() = read("categories").map {
        Category(it.getInt("id"), it.getString("name"), it.getString("type"), false)
    }

    /**
     * A blank epg_channel_id becomes null, and missing optional numbers become 0.
     */
    fun channels() = read("channels").map {
        Channel(
            it.getInt("id"), it.optString("name"), it.optInt("number"), it.optString("logo"),
            it.optString("epg_channel_id").ifEmpty { null }, it.optInt("category_id")
        )
    }

    fun programs() = read("epg").map {
        Program(
            it.getInt("id"), it.getString("epg_channel_id"), it.optString("title"),
            it.optString("description"), it.getLong("start"), it.getLong("end")
        )
    }

    fun movies() = read("movies").map {
        Movie(it.getInt("id"), it.optString("name"), it.optString("icon"), it.optInt("category_id"), null, it.optString("container"))
    }

    fun series() = read("series").map { SeriesResult(it.getInt("id"), it.getString("name"), it.optString("cover")) }

    /** The user's favourites in their order, each with the name and poster of what it points at. */
    fun favorites(): List<FavoriteWithData> {
        // Favourite types map to sections: live to channels, movie to movies and series to series.
        // Any other type finds no section and is dropped.
        val sections = mapOf("live" to read("channels"), "movie" to read("movies"), "series" to read("series"))
        return read("favorites").mapNotNull { favorite ->
            val type = favorite.getString("type")
            val id = favorite.getInt("stream_id")
            // A favourite whose item is absent from its section is skipped by mapNotNull. The
            // image key depends on the type, for example logo for live and cover for series.
            sections[type]?.firstOrNull { it.getInt("id") == id }?.let {
                FavoriteWithData(type, id, it.optString("name"), it.optString(if (type == "live") "logo" else if (type == "movie") "icon" else "cover"))
            }
        }
    }
}
