/*
 * Sends a HEAD request to a fixed HTTPS URL with five-second connect and read timeouts and turns
 * the outcome into an Internet Connection check. The finally block disconnects on both success and
 * failure, and each exception type maps to its own message.
 */
package app.rial.sample

/**
 * Quick internet connectivity check with a HEAD request.
 */
internal fun internetCheck(): DiagnosticCheck {
    return try {
        val url = java.net.URL("https://www.google.com")
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.setRequestProperty("User-Agent", "RialSDK/1.0")

        try {
            connection.connect()
            val responseCode = connection.responseCode
            // A 301 redirect or a 503 counts as not connected, even though a server answered.
            val isConnected = responseCode in 200..299
            DiagnosticCheck(
                "Internet Connection",
                isConnected,
                if (isConnected) "Internet connection active" else "No internet connection"
            )
        } finally {
            connection.disconnect()
        }
    } catch (e: java.net.UnknownHostException) {
        DiagnosticCheck("Internet Connection", false, "No internet: DNS lookup failed")
    } catch (e: java.net.SocketTimeoutException) {
        DiagnosticCheck("Internet Connection", false, "No internet: Connection timeout")
    } catch (e: java.io.IOException) {
        DiagnosticCheck("Internet Connection", false, "No internet: ${e.javaClass.simpleName}")
    } catch (e: Exception) {
        DiagnosticCheck(
            "Internet Connection",
            false,
            "No internet: ${e.javaClass.simpleName}: ${e.message ?: "Unknown"}"
        )
    }
}
