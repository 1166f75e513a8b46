/*
 * Sends one blocking HTTP request per call to baseUrl plus a path. It parses the JSON replies into
 * tasks and releases, whose paths it makes absolute by prefixing baseUrl.
 */
package data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** A try-on task; status is pending, done or cancelled. */
data class TryOnTask(val id: String, val status: String, val result: String?)

data class Release(val versionCode: Long, val url: String)

/** The app's blocking client of its backend; a call throws IOException when it fails. */
class ApiService(var baseUrl: String) {

    /**
     * The whole image is read into memory and sent as the raw request body.
     */
    fun createTask(image: File): TryOnTask = task(request("POST", "/tasks", image.readBytes()))

    fun getTask(id: String): TryOnTask = task(request("GET", "/tasks/$id"))

    fun cancelTask(id: String): TryOnTask = task(request("POST", "/tasks/$id/cancel"))

    fun shareTask(id: String, account: String): TryOnTask = task(request("POST", "/tasks/$id/share", account.toByteArray()))

    /** The newest release, or null when the backend has none. */
    fun latestRelease(): Release? = request("GET", "/releases/latest").takeIf { it.isNotEmpty() }?.let {
        // An empty body means no release; otherwise the body must hold versionCode and path.
        val json = JSONObject(it)
        Release(json.getLong("versionCode"), baseUrl + json.getString("path"))
    }

    private fun task(body: String): TryOnTask {
        val json = JSONObject(body)
        // A missing result key gives "" from optString, which becomes null; a path such as
        // "/r/1.png" becomes baseUrl + "/r/1.png".
        return TryOnTask(json.getString("id"), json.getString("status"), json.optString("result").ifEmpty { null }?.let { baseUrl + it })
    }

    /**
     * Each call opens its own connection and disconnects it in finally, even when writing or
     * reading throws.
     */
    private fun request(method: String, path: String, body: ByteArray? = null): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            // Any status outside 200..299, such as 404, throws before the body is read, with the
            // method, path and code in the message.
            if (connection.responseCode !in 200..299) {
                throw IOException("$method $path: HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
