/*
 * Checks backend reachability in two stages: it first resolves the base URL's host name, then
 * sends an unauthenticated GET to /health and reads a database status from the JSON reply. A DNS
 * failure returns early with its own message, so the later catches see only connection, timeout
 * and other errors. The work runs on Dispatchers.IO, and each branch ends in a DiagnosticCheck
 * whose details give the resolved address, the status code or the exception.
 */
package app.rial.sample

import app.rial.sdk.RialSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.InetAddress

internal suspend fun backendCheck(): DiagnosticCheck =
    withContext(Dispatchers.IO) {
        try {
            val config = RialSDK.getConfig()
            val baseUrlDomain =
                config.baseUrl
                    .removePrefix("https://")
                    .removePrefix("http://")
                    .substringBefore('/').substringBefore(':')

            // Test DNS resolution first
            val resolvedIp =
                try {
                    InetAddress.getByName(baseUrlDomain)
                } catch (e: java.net.UnknownHostException) {
                    // return@withContext leaves the whole lambda and skips the HTTP stage, so an
                    // unresolvable host is reported as a DNS problem rather than an IOException.
                    return@withContext DiagnosticCheck(
                        name = "Backend Connectivity",
                        passed = false,
                        details = "Cannot resolve backend hostname: $baseUrlDomain",
                    )
                }

            // Test HTTP connectivity. As in the API key check, a base URL without a scheme takes
            // https.
            val url = java.net.URL("${withDefaultScheme(config.baseUrl)}/health")
            // Unlike the API key check, no Authorization header is set, so this stage tests only
            // that /health answers.
            val connection = url.openConnection() as java.net.HttpURLConnection

            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("User-Agent", "RialSDK/1.0")
            }

            try {
                connection.connect()
                val responseCode = connection.responseCode

                if (responseCode == 200) {
                    // The body is read only for a 200 response; other codes take the else branch
                    // without reading it.
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    // Try to parse database status from response
                    val dbStatus =
                        try {
                            // optString falls back to unknown when the database key is absent. The
                            // catch covers a body that is not a JSON object, such as an HTML page.
                            JSONObject(response).optString("database", "unknown")
                        } catch (e: Exception) {
                            "unknown"
                        }

                    DiagnosticCheck(
                        name = "Backend Connectivity",
                        passed = true,
                        details = "Connected (${resolvedIp.hostAddress}), DB: $dbStatus",
                    )
                } else {
                    DiagnosticCheck(
                        name = "Backend Connectivity",
                        passed = false,
                        details = "Backend returned status code: $responseCode",
                    )
                }
            } finally {
                // Runs on every exit from the inner try, so the connection is released even when
                // reading or parsing throws.
                connection.disconnect()
            }
        } catch (e: java.net.SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // get the timeout message.
            DiagnosticCheck(
                name = "Backend Connectivity",
                passed = false,
                details = "Cannot reach backend: Connection timeout",
            )
        } catch (e: java.io.IOException) {
            DiagnosticCheck(
                name = "Backend Connectivity",
                passed = false,
                details = "Cannot reach backend: ${e.javaClass.simpleName}",
            )
        } catch (e: Exception) {
            // Unlike the IOException branch, this one also includes the exception message, with
            // Unknown when the message is null.
            DiagnosticCheck(
                name = "Backend Connectivity",
                passed = false,
                details = "Cannot reach backend: ${e.javaClass.simpleName}: ${e.message ?: "Unknown"}",
            )
        }
    }
