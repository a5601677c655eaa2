/*
 * Sends a GET for the token's capture resource with 15-second connect and read timeouts and
 * returns the status code paired with the body text; the connection is disconnected in finally,
 * even when reading fails.
 */
package app.rial.sample

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches raw HTTP response from the claim API.
 * Returns Pair(responseCode, responseBody).
 */
internal suspend fun MainActivity.fetchClaimResponse(token: String): Pair<Int, String> =
    withContext(Dispatchers.IO) {
        val url = URL("$TRUESHOT_API_URL/capture/$token")
        val conn = url.openConnection() as HttpURLConnection

        conn.apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            val statusCode = conn.responseCode
            val body = if (statusCode in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // Non-2xx replies are read from the error stream, which may be null, giving an
                // empty body.
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }

            Pair(statusCode, body)
        } finally {
            conn.disconnect()
        }
    }
