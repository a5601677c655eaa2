/*
 * Confirms that an HTTPS handshake to a fixed host completes within five-second timeouts. It
 * passes with the negotiated cipher suite, and it reports SSLException apart from other errors.
 */
package app.rial.sample

/**
 * Checks SSL/TLS configuration and ability to make HTTPS requests.
 */
internal fun sslCheck(): DiagnosticCheck {
    return try {
        val url = java.net.URL("https://www.google.com")
        val connection = url.openConnection() as javax.net.ssl.HttpsURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.setRequestProperty("User-Agent", "RialSDK/1.0")

        try {
            connection.connect()
            // cipherSuite is valid only after connect() has run the handshake. The HTTP status is
            // never checked, so any response passes.
            val cipherSuite = connection.cipherSuite
            DiagnosticCheck("SSL/TLS", true, "HTTPS working, Cipher: ${cipherSuite ?: "unknown"}")
        } finally {
            connection.disconnect()
        }
    } catch (e: javax.net.ssl.SSLException) {
        DiagnosticCheck("SSL/TLS", false, "SSL error: ${e.javaClass.simpleName}")
    } catch (e: Exception) {
        DiagnosticCheck("SSL/TLS", false, "Error: ${e.javaClass.simpleName}")
    }
}
