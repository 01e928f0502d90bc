/*
 * Wraps one private SharedPreferences file. User and server are stored as JSON strings, user
 * config and live player are mirrored into LiveData on each set, and the other values are plain
 * typed keys read again on every access. Setters use apply, so writes reach disk asynchronously
 * while later reads in this process see them at once.
 */
package app.ext

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Playlist
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import org.json.JSONObject

/** The app's settings, kept in SharedPreferences. */
class SettingsStore(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Assigning null stores a null string, which SharedPreferences treats as removing the key, so
     * the getter then returns null; stored JSON missing a field makes getString or getLong throw
     * JSONException.
     */
    var user: User?
        get() = prefs.getString("user", null)?.let(::JSONObject)?.run {
            User(getString("username"), getString("password"), getLong("exp_date"))
        }
        set(value) = prefs.edit().putString("user", value?.let {
            JSONObject().put("username", it.username).put("password", it.password).put("exp_date", it.expDate).toString()
        }).apply()

    var server: Server?
        get() = prefs.getString("server", null)?.let(::JSONObject)?.run { Server(getString("url"), getString("name")) }
        set(value) = prefs.edit().putString("server", value?.let {
            JSONObject().put("url", it.url).put("name", it.name).toString()
        }).apply()

    /** The user's playlist is the one their server serves, named after it. */
    val playlist: Playlist
        get() = Playlist(server?.name.orEmpty())

    /**
     * Seeded once from prefs at construction, and null when nothing was saved; later changes
     * arrive only through setUserConfig.
     */
    private val _userConfig = MutableLiveData<UserConfig>(
        prefs.getString("user_config", null)?.let(::JSONObject)?.let(::userConfigOf)
    )
    val userConfig: LiveData<UserConfig>
        get() = _userConfig

    fun setUserConfig(json: JSONObject) {
        prefs.edit().putString("user_config", json.toString()).apply()
        // postValue lets this run off the main thread, and observers get the value on a later
        // main-loop pass.
        _userConfig.postValue(userConfigOf(json))
    }

    /**
     * optString turns missing fields into empty strings instead of throwing.
     */
    private fun userConfigOf(json: JSONObject) =
        UserConfig(json.optString("logo"), json.optString("qr"), json.optString("message"))

    /** Package of the outside app that plays live channels; empty plays them in the app. */
    val urlLive = MutableLiveData(prefs.getString("live_player", "").orEmpty())

    fun setLivePlayer(pkg: String) {
        prefs.edit().putString("live_player", pkg).apply()
        urlLive.postValue(pkg)
    }

    var lastPlaylistUpdate: Long
        get() = prefs.getLong("last_playlist_update", 0)
        set(value) = prefs.edit().putLong("last_playlist_update", value).apply()

    var isFirstSync: Boolean
        get() = prefs.getBoolean("first_sync", true)
        set(value) = prefs.edit().putBoolean("first_sync", value).apply()

    var lastMovieId: Int
        get() = prefs.getInt("last_movie", -1)
        set(value) = prefs.edit().putInt("last_movie", value).apply()

    /**
     * Each read builds a new PlayerItem from the stored int, and a missing key gives -1.
     */
    val currentPlayerItem get() = playerItem("current_player")
    val nextPlayerItem get() = playerItem("next_player")
    val previousPlayerItem get() = playerItem("previous_player")
    val firstPlayerItem get() = playerItem("first_player")
    val secondPlayerItem get() = playerItem("second_player")

    /** -1 when the slot has no channel of its own. */
    private fun playerItem(key: String) = PlayerItem(prefs.getInt(key, -1))
}
