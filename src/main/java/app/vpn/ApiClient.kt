/*
 * Talks to a JSON HTTP API. It turns an account number into a bearer token, reuses that token for
 * up to 50 minutes, and uses it to read account details and to register or update devices. Every
 * request goes through execute. Calls that need a token go through sendAuthorized, which gets the
 * token from authenticate and, on a 401, clears it and retries once. accessToken and tokenIssuedAt
 * carry the token from one call to the next.
 */
package app.vpn

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ApiClient {
    /**
     * trimEnd strips any trailing slash, so joining it with paths that start with "/" never gives
     * a double slash.
     */
    val baseUrl = System.getProperty("dordeno.api", "https://api.example").trimEnd('/')
    @JvmField var accessToken: String? = null
    var tokenIssuedAt: Long = 0

    fun authenticate(accountNumber: String): String {
        val cached = accessToken
        // 50 * 60 * 1000 = 3,000,000 ms. A token issued 49 minutes ago is returned without a
        // request, while one issued 51 minutes ago triggers a new POST.
        if (cached != null && System.currentTimeMillis() - tokenIssuedAt < 50 * 60 * 1000) {
            return cached
        }
        val body = JSONObject().put("account_number", accountNumber).toString()
        val response = execute("POST", "/api/v1/auth", null, body)
        // If access_token is missing, getString throws before the cached token or timestamp is
        // changed.
        val token = JSONObject(response).getString("access_token")
        accessToken = token
        tokenIssuedAt = System.currentTimeMillis()
        return token
    }

    fun getAccount(accountNumber: String): AccountInfo {
        val response = sendAuthorized(accountNumber, "GET", "/api/v1/me", null)
        val json = JSONObject(response)
        // devices is null when the key is absent. Otherwise it holds each entry's id in array
        // order.
        val devices = json.optJSONArray("devices")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it).getString("id") }
        }
        return AccountInfo(
            json.getString("expires_at"),
            json.getBoolean("active"),
            devices,
        )
    }

    fun registerDevice(accountNumber: String, publicKey: String): Device {
        val body = JSONObject().put("public_key", publicKey).toString()
        val response = sendAuthorized(accountNumber, "POST", "/api/v1/devices", body)
        val json = JSONObject(response)
        return Device(
            json.getString("id"),
            json.getString("ipv4_address"),
            json.getString("ipv6_address"),
        )
    }

    fun updateDevice(accountNumber: String, deviceId: String, publicKey: String) {
        val body = JSONObject().put("public_key", publicKey).toString()
        val response = sendAuthorized(accountNumber, "PUT", "/api/v1/devices/$deviceId", body)
        val json = JSONObject(response)
        // The values are discarded, so these reads only check the response: a missing field throws
        // JSONException.
        json.getString("id")
        json.getString("ipv4_address")
        json.getString("ipv6_address")
    }

    fun sendAuthorized(
        accountNumber: String,
        method: String,
        path: String,
        body: String?,
    ): String = try {
        execute(method, path, authenticate(accountNumber), body)
    } catch (e: RelayException) {
        // retry once with a fresh token on a 401
        if (e.code != 401) throw e
        // Clearing the token makes authenticate POST for a new one instead of returning the cached
        // value.
        accessToken = null
        execute(method, path, authenticate(accountNumber), body)
    }

    fun execute(method: String, path: String, bearer: String?, body: String?): String {
        val connection = try {
            URL(baseUrl + path).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw NetworkException(e)
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "example-android/0.7.1")
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            // errorStream can be null. In that case text becomes "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            if (code !in 200..299) {
                // A non-JSON error body, such as a 403 with an HTML page, gives the message
                // "Server returned 403".
                val message = runCatching {
                    JSONObject(text).getJSONObject("error").getString("message")
                }.getOrNull() ?: "Server returned $code"
                throw RelayException(message, code)
            }
            return text
        } catch (e: IOException) {
            throw NetworkException(e)
        } finally {
            // Runs on every path, including success, RelayException and NetworkException.
            connection.disconnect()
        }
    }
}
