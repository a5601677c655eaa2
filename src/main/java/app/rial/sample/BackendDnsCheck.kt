/*
 * Resolves the backend host from the SDK's base URL and reports up to three of its addresses,
 * running the lookup on Dispatchers.IO. It makes no HTTP request, so it separates name resolution
 * from the reachability tested by the connectivity check.
 */
package app.rial.sample

import app.rial.sdk.RialSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetAddress

internal suspend fun backendDnsCheck(): DiagnosticCheck =
    withContext(Dispatchers.IO) {
        return@withContext try {
            val config = RialSDK.getConfig()
            val baseUrlDomain =
                config.baseUrl
                    .removePrefix("https://")
                    .removePrefix("http://")
                    .substringBefore('/').substringBefore(':')
            val addresses = InetAddress.getAllByName(baseUrlDomain)
            // getAllByName may return several addresses, for example both IPv4 and IPv6. At most
            // three are listed, joined by commas.
            val ipList = addresses.take(3).joinToString(", ") { it.hostAddress ?: "unknown" }
            DiagnosticCheck(
                name = "Backend DNS Lookup",
                passed = true,
                details = "$baseUrlDomain → $ipList",
            )
        } catch (e: java.net.UnknownHostException) {
            // The host name is derived again because the baseUrlDomain from the try block is not
            // in scope here.
            val config = RialSDK.getConfig()
            val baseUrlDomain =
                config.baseUrl
                    .removePrefix("https://")
                    .removePrefix("http://")
                    .substringBefore('/').substringBefore(':')
            DiagnosticCheck(
                name = "Backend DNS Lookup",
                passed = false,
                details = "Cannot resolve: $baseUrlDomain",
            )
        } catch (e: Exception) {
            DiagnosticCheck(
                name = "Backend DNS Lookup",
                passed = false,
                details = "Error: ${e.message}",
            )
        }
    }
