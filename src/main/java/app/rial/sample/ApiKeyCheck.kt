/*
 * Checks that the configured API key is accepted by sending an authenticated GET to the backend's
 * /health path and turning the outcome into a DiagnosticCheck. withDefaultScheme builds the
 * request URL from the SDK config's base URL. apiKeyCheck runs the blocking HTTP work on
 * Dispatchers.IO, so callers suspend instead of blocking. HTTP status codes and caught exceptions
 * are mapped to a passed or failed check instead of being thrown to the caller.
 */
package app.rial.sample

import app.rial.sdk.RialSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The base URL that requests go to: one without a scheme defaults to https.
 */
internal fun withDefaultScheme(baseUrl: String): String =
    if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) "https://$baseUrl" else baseUrl

internal suspend fun apiKeyCheck(): DiagnosticCheck =
    withContext(Dispatchers.IO) {
        try {
            val config = RialSDK.getConfig()

            // Try to ping backend with API key to verify it works
            val url = java.net.URL("${withDefaultScheme(config.baseUrl)}/health")
            val connection = url.openConnection() as java.net.HttpURLConnection

            connection.apply {
                requestMethod = "GET"
                // Both timeouts are in milliseconds, so connecting and reading each wait at most
                // 10 seconds. Exceeding either surfaces as the SocketTimeoutException caught
                // below.
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Authorization", "Bearer ${config.apiKey}")
                setRequestProperty("User-Agent", "RialSDK/1.0")
            }

            try {
                connection.connect()
                val responseCode = connection.responseCode

                when (responseCode) {
                    200 -> {
                        // Only the first 8 characters of the key are shown; a shorter key appears
                        // whole because take stops at the string's length.
                        DiagnosticCheck(
                            name = "API Key Authentication",
                            passed = true,
                            details = "API key authenticated (${config.apiKey.take(8)}...)",
                        )
                    }

                    // For a 4xx status, HttpURLConnection exposes the body through errorStream
                    // rather than inputStream. A null stream yields an empty string, which never
                    // matches, so the generic Unauthorized message is used.
                    401 -> {
                        // Try to get error message
                        val errorMessage =
                            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""

                        val displayMessage =
                            if (errorMessage.contains("Invalid API key format")) {
                                "API key too short (needs 10+ chars)"
                            } else {
                                "Unauthorized - Invalid API key"
                            }

                        DiagnosticCheck(
                            name = "API Key Authentication",
                            passed = false,
                            details = displayMessage,
                        )
                    }

                    else -> {
                        DiagnosticCheck(
                            name = "API Key Authentication",
                            passed = false,
                            details = "Backend returned status code: $responseCode",
                        )
                    }
                }
            } finally {
                // Runs on every exit from the inner try, including when reading the error body
                // throws, so the connection is released before the outer catches map the
                // exception.
                connection.disconnect()
            }
        } catch (e: java.net.UnknownHostException) {
            // UnknownHostException and SocketTimeoutException must be caught before Exception,
            // which would otherwise catch them and report only the class name.
            DiagnosticCheck(
                name = "API Key Authentication",
                passed = false,
                details = "Cannot reach backend to test API key",
            )
        } catch (e: java.net.SocketTimeoutException) {
            DiagnosticCheck(
                name = "API Key Authentication",
                passed = false,
                details = "Timeout while testing API key",
            )
        } catch (e: Exception) {
            // Anything else, such as a malformed URL or an exception from getConfig, reports only
            // the exception's class name.
            DiagnosticCheck(
                name = "API Key Authentication",
                passed = false,
                details = "Error testing API key: ${e.javaClass.simpleName}",
            )
        }
    }
