/*
 * Reports the active network's DNS servers as a DiagnosticCheck. It passes only when the link
 * properties list at least one server. A missing network or an empty list fails the check, and any
 * exception becomes a failed check carrying its message.
 */
package app.rial.sample

import android.content.Context
import android.net.ConnectivityManager

/**
 * Checks DNS servers configuration.
 */
internal fun dnsServersCheck(activity: MainActivity): DiagnosticCheck {
    return try {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val linkProperties = cm.getLinkProperties(cm.activeNetwork)

        if (linkProperties != null) {
            val dnsServers = linkProperties.dnsServers
            if (dnsServers.isNotEmpty()) {
                // At most three servers are shown, so five configured servers yield the first
                // three, joined by commas.
                val dnsStr = dnsServers.take(3).joinToString(", ") { it.hostAddress ?: "unknown" }
                DiagnosticCheck("DNS Servers", true, "Configured: $dnsStr")
            } else {
                DiagnosticCheck("DNS Servers", false, "No DNS servers configured")
            }
        } else {
            DiagnosticCheck("DNS Servers", false, "Cannot retrieve network properties")
        }
    } catch (e: Exception) {
        DiagnosticCheck("DNS Servers", false, "Error: ${e.message}")
    }
}
