package app.rial.sdk.network

/**
 * Result of sync operation
 */
data class SyncResult(
    val syncedCount: Int,
    val failedCount: Int,
    val error: String? = null
)
