/*
 * Sends HTTP requests to the backend and returns the response body, adding a Bearer header only
 * when a token is set. get, post and download all go through request, which opens a new connection
 * per call and throws ApiException on any status outside 200..299. get and post then parse the
 * bytes as a JSON object.
 */
package app.selsalor

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Llamadas al backend con el Bearer de la caja. */
class Api(private val baseUrl: String, private val token: String?) {

    @Throws(ApiException::class) fun get(path: String, readTimeoutMs: Int = 15_000): JSONObject =
        JSONObject(request("GET", path, null, readTimeoutMs).toString(Charsets.UTF_8).ifBlank { "{}" })

    @Throws(ApiException::class) fun post(path: String, body: JSONObject): JSONObject =
        JSONObject(request("POST", path, body, 15_000).toString(Charsets.UTF_8).ifBlank { "{}" })

    /** GET binario, con un tiempo de lectura más largo. */
    @Throws(ApiException::class) fun download(path: String): ByteArray =
        request("GET", path, null, readTimeoutMs = 60_000)

    private fun request(method: String, path: String, body: JSONObject?, readTimeoutMs: Int): ByteArray {
        // Trailing slashes on baseUrl are trimmed, so path should begin with "/".
        val conn = URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = readTimeoutMs
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // With no readable stream the body is treated as empty, so a bodyless 404 throws
            // ApiException(404, "").
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) throw ApiException(code, bytes.toString(Charsets.UTF_8))
            return bytes
        } finally {
            // Disconnect runs on success and on every exception, including ApiException thrown
            // above.
            conn.disconnect()
        }
    }
}
