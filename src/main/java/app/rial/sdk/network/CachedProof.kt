package app.rial.sdk.network

/**
 * Cached proof entry
 */
data class CachedProof(
    val id: String,
    val proof: ProofData,
    val cachedAt: Long,
    var retryCount: Int = 0,
    var status: CacheStatus = CacheStatus.PENDING,
    var serverProofId: String? = null,
    var syncedAt: Long? = null,
    var lastRetryAt: Long? = null,
    var lastError: String? = null
)
