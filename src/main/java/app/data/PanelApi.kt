/*
 * Builds a URL from a base, a path and an encoded query, sends it with HttpURLConnection and
 * returns the body as text. Any status of 400 or above throws PanelException with the status code.
 */
package app.data

import app.ext.SettingsStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Carries the HTTP status, with the error body as the message.
 */
class PanelException(val code: Int, message: String) : Exception(message)

/**
 * Talks to the IPTV panel: JSON over HTTP, the user's credentials as query parameters. Login and
 * config go to the panel the app is set up with; the rest to the server the login gave.
 */
class PanelApi(private val settings: SettingsStore, private val panelUrl: String) {

    fun get(path: String, vararg params: Pair<String, Any>) =
        request("GET", settings.server?.url ?: panelUrl, path, credentials() + params, null)

    fun post(path: String, body: String) =
        request("POST", settings.server?.url ?: panelUrl, path, credentials(), body)

    fun login(username: String, password: String) =
        request("GET", panelUrl, "/api/login", listOf("username" to username, "password" to password), null)

    fun config() = request("GET", panelUrl, "/api/config", emptyList(), null)

    /**
     * Empty when no user is saved, so the request goes out without credentials.
     */
    private fun credentials() = settings.user?.let { listOf("username" to it.username, "password" to it.password) }.orEmpty()

    private fun request(method: String, base: String, path: String, params: List<Pair<String, Any>>, body: String?): String {
        // Only values are URL-encoded; keys are used as given. An empty list leaves a trailing
        // '?'.
        val query = params.joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value.toString(), "UTF-8") }
        val connection = URL("$base$path?$query").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Timeouts are in milliseconds: 5 s to connect and 10 s per read.
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // errorStream can be null, which gives an empty body.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code >= 400) throw PanelException(code, text)
            return text
        } finally {
            // Runs after both return and throw, so the connection is released either way.
            connection.disconnect()
        }
    }
}
