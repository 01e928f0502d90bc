/*
 * Logs a user in against the panel and keeps the panel's config fresh in the settings store. On
 * creation it fetches the config on the IO dispatcher and drops any failure, so userConfig keeps
 * its last stored value. login runs once the returned LiveData is observed and emits one
 * LoginResult: the user, the server and the live player are written to settings in that order, and
 * panel errors or any other exception become failure results.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import app.data.PanelApi
import app.data.PanelException
import app.ext.SettingsStore
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import com.welbera.dataprovider.models.UserConfig
import common.LoginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginViewModel(private val api: PanelApi, private val settings: SettingsStore) : ViewModel() {

    /** The panel's config as last fetched; fetched again when the login screen opens. */
    val userConfig: LiveData<UserConfig> = settings.userConfig

    init {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { settings.setUserConfig(JSONObject(api.config())) }
        }
    }

    /** A good login saves the user, their server and their outside live player. */
    fun login(username: String, password: String): LiveData<LoginResult> = liveData(Dispatchers.IO) {
        emit(
            try {
                val answer = JSONObject(api.login(username, password))
                val user = User(username, password, answer.getJSONObject("user").getLong("exp_date"))
                settings.user = user
                settings.server = answer.getJSONObject("server").run { Server(getString("url"), getString("name")) }
                settings.setLivePlayer(answer.getJSONObject("user").optString("live_player"))
                LoginResult.Success(user)
            } catch (e: PanelException) {
                when (e.code) {
                    401 -> LoginResult.InvalidCredentials
                    // The 403 message body is JSON carrying the expiry; optLong gives 0 when
                    // exp_date is absent.
                    403 -> LoginResult.Expired(JSONObject(e.message!!).optLong("exp_date"))
                    else -> LoginResult.ServerError
                }
            } catch (e: Exception) {
                // Bad JSON or a missing key ends up here too; anything already written to settings
                // before the failure stays written.
                LoginResult.ServerError
            }
        )
    }
}
