/*
 * Connection kinds reported by getNetworkStatus, plus offline and unknown.
 */
package app.rial.sdk.network

/**
 * Network status
 */
enum class NetworkStatus {
    WIFI,
    CELLULAR,
    ETHERNET,
    OFFLINE,
    UNKNOWN
}
