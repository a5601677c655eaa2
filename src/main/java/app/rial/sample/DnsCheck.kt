/*
 * Tests general DNS by resolving a fixed public host name on Dispatchers.IO, independent of the
 * SDK config. A failure here points at the device's network rather than the backend.
 */
package app.rial.sample

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetAddress

internal suspend fun dnsCheck(): DiagnosticCheck =
    withContext(Dispatchers.IO) {
        try {
            val address = InetAddress.getByName("www.google.com")
            DiagnosticCheck(
                name = "DNS Resolution",
                passed = true,
                details = "DNS working (google.com → ${address.hostAddress})",
            )
        } catch (e: java.net.UnknownHostException) {
            // UnknownHostException means the name could not be resolved at all. Any other
            // exception falls to the generic branch with its message.
            DiagnosticCheck(
                name = "DNS Resolution",
                passed = false,
                details = "DNS not working: Cannot resolve hostnames",
            )
        } catch (e: Exception) {
            DiagnosticCheck(
                name = "DNS Resolution",
                passed = false,
                details = "DNS error: ${e.message ?: "Unknown"}",
            )
        }
    }
