/*
 * Sends proofs held in ProofCache through a caller-supplied submit function whenever the device
 * has internet. initialize prepares the cache and registers a connectivity callback, and each time
 * a network becomes available a sync starts two seconds later. syncPendingProofs passes the
 * pending proofs one at a time through RetryManager. It marks each proof synced or failed in the
 * cache and publishes progress and outcome through syncState and pendingCount. A mutex keeps syncs
 * from overlapping, and shutdown cancels the running sync and the scope and unregisters the
 * callback.
 */
package app.rial.sdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SyncManager(
    private val context: Context,
    private val proofCache: ProofCache,
    private val retryManager: RetryManager = RetryManager.DEFAULT
) {
    companion object {
        private const val TAG = "SyncManager"
    }

    /**
     * SupervisorJob lets one failed child coroutine end without cancelling the rest of the scope,
     * and the IO dispatcher suits the cache and network calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState

    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var syncJob: Job? = null
    private val syncLock = Mutex()

    /**
     * Must be set before a sync can send anything; while it is null, syncPendingProofs returns a
     * "Not configured" result with zero counts.
     */
    var onSubmitProof: (suspend (ProofData) -> SubmitResult)? = null

    /**
     * Cache initialization runs asynchronously, so the callback is registered and this method
     * returns before the cache or pendingCount is ready.
     */
    fun initialize() {
        scope.launch {
            proofCache.initialize()
            updatePendingCount()
        }
        registerNetworkCallback()
        Log.i(TAG, "SyncManager initialized")
    }

    private fun registerNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "Network available - triggering sync")
                scope.launch {
                    // Waits two seconds after a network appears before syncing; the returned
                    // SyncResult is discarded, so observers learn the outcome only through
                    // syncState.
                    delay(2000)
                    syncPendingProofs()
                }
            }

            override fun onLost(network: Network) {
                Log.i(TAG, "Network lost - sync paused")
            }
        }

        try {
            cm.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e(TAG, "Error registering network callback", e)
        }
    }

    suspend fun syncPendingProofs(): SyncResult {
        // Only one sync runs at a time: while another call holds the lock, this returns zero counts
        // instead of sending the same proofs again.
        if (!syncLock.tryLock()) {
            Log.i(TAG, "Sync already in progress")
            return SyncResult(0, 0, "Sync already in progress")
        }

        try {
            // The callback is read once, so replacing it during a sync does not change how proofs
            // already in this run are sent.
            val submitFn = onSubmitProof
            if (submitFn == null) {
                Log.w(TAG, "No submit callback configured")
                return SyncResult(0, 0, "Not configured")
            }

            val pending = proofCache.getPendingProofs()
            if (pending.isEmpty()) {
                Log.i(TAG, "No pending proofs to sync")
                return SyncResult(0, 0, "No pending proofs")
            }

            _syncState.value = SyncState.Syncing(0, pending.size)

            Log.i(TAG, "Starting sync of ${pending.size} pending proofs")

            var synced = 0
            var failed = 0

            // The loop runs as a child of scope so that shutdown can cancel it; synced and failed
            // are read only after join returns.
            syncJob = scope.launch {
                pending.forEachIndexed { index, cached ->
                    _syncState.value = SyncState.Syncing(index + 1, pending.size)

                    try {
                        // IllegalArgumentException is treated as permanent and is not retried,
                        // while other errors may be retried as RetryManager decides; each retry
                        // increments the proof's retryCount.
                        val result = retryManager.executeWithRetry(
                            operation = { submitFn(cached.proof) },
                            shouldRetry = { error ->
                                error !is IllegalArgumentException
                            },
                            onRetry = { attempt, delay, error ->
                                Log.i(TAG, "Retry $attempt for proof ${cached.id} in ${delay}ms")
                                cached.retryCount++
                            }
                        )

                        result.fold(
                            onSuccess = { response ->
                                proofCache.markSynced(cached.id, response.proofId)
                                synced++
                                Log.i(TAG, "Synced proof ${cached.id} -> ${response.proofId}")
                            },
                            onFailure = { error ->
                                proofCache.markFailed(cached.id, error.message ?: "Unknown error")
                                failed++
                                Log.e(TAG, "Failed to sync proof ${cached.id}", error)
                            }
                        )
                    } catch (e: CancellationException) {
                        // A shutdown cancels the sync: the proof stays pending
                        throw e
                    } catch (e: Exception) {
                        // Any unexpected error still counts the proof as failed
                        proofCache.markFailed(cached.id, e.message ?: "Exception")
                        failed++
                        Log.e(TAG, "Exception syncing proof ${cached.id}", e)
                    }

                    // Pauses half a second between proofs, including after the last one.
                    delay(500)
                }
            }

            syncJob?.join()

            updatePendingCount()

            // With 3 synced and 0 failed the state is Success(3), and 2 synced with 1 failed gives
            // PartialSuccess(2, 1); zero synced gives Failed.
            val finalState = when {
                synced > 0 && failed == 0 -> SyncState.Success(synced)
                synced > 0 && failed > 0 -> SyncState.PartialSuccess(synced, failed)
                else -> SyncState.Failed("All proofs failed to sync")
            }

            _syncState.value = finalState
            Log.i(TAG, "Sync complete: $synced synced, $failed failed")

            return SyncResult(synced, failed)
        } finally {
            // Runs on every return path, including the early ones, so the lock taken by tryLock is
            // always released.
            syncLock.unlock()
        }
    }

    private suspend fun updatePendingCount() {
        _pendingCount.value = proofCache.getPendingCount()
    }

    /**
     * Refreshes pendingCount after cleanup so that observers see the count the cache now reports.
     */
    suspend fun cleanupCache() {
        proofCache.cleanup()
        updatePendingCount()
    }

    fun getCacheStats(): CacheStats {
        return proofCache.getStats()
    }

    /**
     * Once scope is cancelled, coroutines launched in it afterwards are cancelled at once, so
     * later network callbacks trigger no further sync.
     */
    fun shutdown() {
        syncJob?.cancel()
        scope.cancel()

        networkCallback?.let {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering network callback", e)
            }
        }

        Log.i(TAG, "SyncManager shutdown")
    }
}
