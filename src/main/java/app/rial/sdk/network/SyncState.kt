/*
 * Closed set of sync states: idle, in progress with current and total counts, success, partial
 * success or failure.
 */
package app.rial.sdk.network

sealed class SyncState {
    object Idle : SyncState()
    data class Syncing(val current: Int, val total: Int) : SyncState()
    data class Success(val count: Int) : SyncState()
    /**
     * Unlike Success, this carries both the synced and the failed count.
     */
    data class PartialSuccess(val synced: Int, val failed: Int) : SyncState()
    data class Failed(val message: String) : SyncState()
}
