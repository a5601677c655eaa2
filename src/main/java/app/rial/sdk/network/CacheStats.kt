package app.rial.sdk.network

/**
 * Cache statistics
 */
data class CacheStats(
    val totalProofs: Int,
    val pendingProofs: Int,
    val syncedProofs: Int,
    val failedProofs: Int
)
