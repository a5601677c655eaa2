package app.rial.sdk.network

/**
 * Cache status for tracking proof sync state
 */
enum class CacheStatus {
    /**
     * New entries start here, since CachedProof defaults to PENDING.
     */
    PENDING,    // Waiting to be submitted
    SYNCING,    // Currently being submitted
    SYNCED,     // Successfully submitted
    FAILED      // Submission failed
}
