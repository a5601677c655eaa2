package app.rial.sdk.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Proof Cache Manager - keeps proofs locally until they are synced.
 *
 * Storage:
 * - Uses internal app storage (private to Rial app)
 * - JSON format
 * - Max 100 cached proofs (FIFO eviction)
 */
class ProofCache(private val context: Context) {

    companion object {
        private const val TAG = "ProofCache"
        private const val CACHE_FILE = "pending_proofs.json"
        private const val MAX_CACHE_SIZE = 100
    }

    private val gson = Gson()
    private val pendingProofs = ConcurrentLinkedQueue<CachedProof>()
    private var isInitialized = false

    /**
     * One load or write of the cache file at a time, so concurrent callers load it once and each
     * write lands whole, the last one holding the latest entries.
     */
    private val fileLock = Mutex()

    /**
     * Initialize cache by loading from disk
     */
    suspend fun initialize() {
        fileLock.withLock {
            if (isInitialized) return

            withContext(Dispatchers.IO) {
                try {
                    val cacheFile = File(context.filesDir, CACHE_FILE)
                    if (cacheFile.exists()) {
                        val json = cacheFile.readText()
                        val type = object : TypeToken<List<CachedProof>>() {}.type
                        // Gson returns null for an empty file, which is treated as no entries.
                        val cached: List<CachedProof> = gson.fromJson(json, type) ?: emptyList()

                        pendingProofs.addAll(cached)
                        Log.i(TAG, "Loaded ${cached.size} cached proofs")
                    }
                    isInitialized = true
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading cache", e)
                    // With an unreadable file the cache starts empty, and the next persistCache
                    // replaces that file.
                    isInitialized = true // Mark as initialized anyway to avoid retry
                }
            }
        }
    }

    /**
     * Cache a proof locally
     * @param proof ProofData to cache
     * @return CachedProof wrapper
     */
    suspend fun cacheProof(proof: ProofData): CachedProof {
        // Loads the file first, so the persist below keeps the proofs already on disk rather than
        // overwriting them.
        initialize()

        val cached = CachedProof(
            id = UUID.randomUUID().toString(),
            proof = proof,
            cachedAt = System.currentTimeMillis(),
            retryCount = 0,
            status = CacheStatus.PENDING
        )

        // Evict oldest if at capacity
        while (pendingProofs.size >= MAX_CACHE_SIZE) {
            // Removes the head, which is the oldest entry whatever its status, so once 100 entries
            // are held a still-pending proof can be dropped. Synced and failed entries count
            // toward the limit until cleanup removes them.
            val removed = pendingProofs.poll()
            Log.w(TAG, "Cache full - removed oldest proof: ${removed?.id}")
        }

        pendingProofs.add(cached)
        if (!persistCache()) {
            // Not on disk, it would be lost on restart: the caller is told instead
            pendingProofs.remove(cached)
            throw IOException("Could not save proof ${cached.id}")
        }

        Log.i(TAG, "Cached proof: ${cached.id}")
        return cached
    }

    /**
     * Get all pending proofs for sync
     */
    fun getPendingProofs(): List<CachedProof> {
        return pendingProofs.filter { it.status == CacheStatus.PENDING }
    }

    /**
     * Get count of pending proofs
     */
    fun getPendingCount(): Int {
        return pendingProofs.count { it.status == CacheStatus.PENDING }
    }

    /**
     * Mark proof as synced
     */
    suspend fun markSynced(proofId: String, serverProofId: String?) {
        // Unknown ids, including any call made before initialize has loaded the file, return
        // without a change.
        val proof = pendingProofs.find { it.id == proofId } ?: return
        proof.status = CacheStatus.SYNCED
        proof.serverProofId = serverProofId
        proof.syncedAt = System.currentTimeMillis()
        persistCache()
        Log.i(TAG, "Proof synced: $proofId -> $serverProofId")
    }

    /**
     * Mark proof as failed
     */
    suspend fun markFailed(proofId: String, error: String) {
        val proof = pendingProofs.find { it.id == proofId } ?: return
        // The proof drops out of getPendingProofs, and this class never sets it back to PENDING.
        proof.status = CacheStatus.FAILED
        proof.lastError = error
        proof.retryCount++
        persistCache()
        Log.w(TAG, "Proof failed: $proofId - $error")
    }

    /**
     * Increment retry count
     */
    suspend fun incrementRetry(proofId: String) {
        val proof = pendingProofs.find { it.id == proofId } ?: return
        proof.retryCount++
        proof.lastRetryAt = System.currentTimeMillis()
        persistCache()
    }

    /**
     * Remove synced proofs and failed proofs older than maxAgeMs (default 7 days)
     */
    suspend fun cleanup(maxAgeMs: Long = 7 * 24 * 60 * 60 * 1000L) {
        val now = System.currentTimeMillis()
        val toRemove = pendingProofs.filter { proof ->
            when (proof.status) {
                CacheStatus.SYNCED -> true // Always remove synced
                // Age is measured from cachedAt, not the last retry. With the default of
                // 604,800,000 ms (7 days), a proof that failed within its first hour is still
                // removed about 7 days after it was cached.
                CacheStatus.FAILED -> (now - proof.cachedAt) > maxAgeMs
                CacheStatus.PENDING -> false // Never auto-remove pending
                CacheStatus.SYNCING -> false // In flight: its sync decides
            }
        }

        toRemove.forEach { pendingProofs.remove(it) }

        if (toRemove.isNotEmpty()) {
            persistCache()
            Log.i(TAG, "Cleaned up ${toRemove.size} proofs from cache")
        }
    }

    /**
     * Clear all cached proofs
     */
    suspend fun clearAll() {
        pendingProofs.clear()
        persistCache()
        Log.i(TAG, "Cache cleared")
    }

    /**
     * Persist cache to disk; false when the file could not be written
     */
    private suspend fun persistCache(): Boolean = fileLock.withLock {
        withContext(Dispatchers.IO) {
            try {
                val cacheFile = File(context.filesDir, CACHE_FILE)
                // Writes the whole queue in order, so a reload keeps oldest-first eviction order.
                val json = gson.toJson(pendingProofs.toList())
                cacheFile.writeText(json)
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error persisting cache", e)
                false
            }
        }
    }

    /**
     * Get cache statistics
     */
    fun getStats(): CacheStats {
        return CacheStats(
            totalProofs = pendingProofs.size,
            pendingProofs = pendingProofs.count { it.status == CacheStatus.PENDING },
            syncedProofs = pendingProofs.count { it.status == CacheStatus.SYNCED },
            failedProofs = pendingProofs.count { it.status == CacheStatus.FAILED }
        )
    }
}
