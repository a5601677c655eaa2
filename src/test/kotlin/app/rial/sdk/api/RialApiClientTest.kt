/*
 * Exercises RialApiClient end to end against a BackendServer on loopback, and tests ProofCache,
 * SyncManager and RetryManager directly. Proofs come from RialSDK's proof generator over fixed
 * metadata, so the values that verification echoes back are known in advance. stopBackend runs
 * after each test, so a test that stops and restarts the server leaves nothing listening
 * afterwards. The cache and sync tests launch coroutines on Dispatchers.IO so that their calls
 * really overlap.
 */
package app.rial.sdk.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.rial.sdk.RialConfig
import app.rial.sdk.RialSDK
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.crypto.ZKProof
import app.rial.sdk.network.CircuitBreakerOpenException
import app.rial.sdk.network.NetworkErrorHandler
import app.rial.sdk.network.ProofCache
import app.rial.sdk.network.ProofData
import app.rial.sdk.network.RetryManager
import app.rial.sdk.network.SubmitResult
import app.rial.sdk.network.SyncManager
import app.rial.sdk.network.SyncResult
import app.rial.standin.BackendServer
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RialApiClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val apiKey = "test-api-key-123"
    /**
     * The server accepts only this key, so a client built with any other key is refused with 401.
     */
    private val backend = BackendServer(listOf(apiKey))
    private val photo = File(context.cacheDir, "photo.jpg")

    @After
    fun stopBackend() = backend.stop()

    /**
     * The key defaults to the one the server accepts. baseUrl must be the value that start
     * returned, so requests reach this test's server.
     */
    private fun client(baseUrl: String, key: String = apiKey) = RialApiClient(RialConfig(key, baseUrl = baseUrl), context)

    private fun proof(): ZKProof = runBlocking {
        RialSDK.initialize(context, RialConfig(apiKey))
        // The first test expects this timestamp back from verification, along with hasLocation
        // false and hasAttestation true, which fit the null second argument and the non-null third
        // argument here.
        RialSDK.getProofGenerator().generateProof(ImageMetadata(1_700_000_000_000, null, "attestation_v1:test", "ab".repeat(32)))
    }

    @Test
    fun submitProofThenVerifyItById() = runBlocking {
        val client = client(backend.start())
        val submitted = client.submitProof(photo, proof())
        assertTrue(submitted.message, submitted.success)

        // The !! relies on a successful submit carrying a proof id, and the server returns one for
        // every proof it stores.
        val verified = client.verifyProof(submitted.proofId!!)
        assertTrue(verified.valid)
        assertEquals(submitted.proofId, verified.proofId)
        assertEquals(1_700_000_000_000, verified.timestamp)
        assertFalse(verified.hasLocation)
        assertTrue(verified.hasAttestation)
    }

    @Test
    fun aRefusedApiKeyGivesTheErrorHandlersMessage() = runBlocking {
        // The wrong key is 17 characters long, past the server's 10-character minimum, so it is
        // refused as unknown rather than as malformed; both cases give 401.
        val response = client(backend.start(), key = "wrong-api-key-456").submitProof(photo, proof())
        assertFalse(response.success)
        // Only the start of the message is compared, so the client may add detail after the
        // handler's 401 text. A refused request never reaches proof storage, so the server still
        // holds no proofs.
        assertTrue(response.message, response.message.startsWith(NetworkErrorHandler(context).handleHttpError(401, null).message))
        assertEquals(0, backend.proofCount())
    }

    @Test
    fun aProofSubmittedWhileTheBackendIsDownIsCachedThenSynced() = runBlocking {
        // Starting the server and stopping it at once gives a base URL whose port has nothing
        // listening, so the submit fails to connect and the proof goes to the cache.
        val baseUrl = backend.start()
        backend.stop()
        val client = client(baseUrl)
        val response = client.submitProof(photo, proof())
        assertEquals("Saved offline. Will sync when connected.", response.message)
        assertTrue(response.isCached)

        // Restarting on the same port lets this client, whose base URL is fixed, reach the server
        // again.
        backend.start(URI(baseUrl).port)
        assertEquals(SyncResult(1, 0), client.createSyncManager()!!.syncPendingProofs())
        // The cache file records the outcome: its first entry is marked SYNCED and carries the id
        // the server assigned, and that id must verify.
        val entry = JSONArray(File(context.filesDir, "pending_proofs.json").readText()).getJSONObject(0)
        assertEquals("SYNCED", entry.getString("status"))
        assertTrue(client.verifyProof(entry.getString("serverProofId")).valid)
    }

    @Test
    fun proofsCachedAtOnceAreKeptOnceAndSyncsAtOnceSendThemOnce() = runBlocking {
        // The same data is used every time, so the counts show that each call adds its own entry
        // rather than replacing an equal one.
        val data = ProofData("ab".repeat(32), "c".repeat(64), "30", emptyMap())
        ProofCache(context).cacheProof(data)
        // One entry is written through a first instance, then 20 concurrent writes go through a
        // second. That makes 1 + 20 = 21 entries, expected both in the second instance and in a
        // fresh one after initialize, so nothing is lost between instances or on disk.
        val cache = ProofCache(context)
        List(20) { async(Dispatchers.IO) { cache.cacheProof(data) } }.awaitAll()
        assertEquals(21, cache.getPendingCount())
        assertEquals(21, ProofCache(context).apply { initialize() }.getPendingCount())

        // Four rounds make a race between the two syncs more likely to show up.
        repeat(4) {
            cache.clearAll()
            cache.cacheProof(data)
            val manager = SyncManager(context, cache, RetryManager())
            val sent = AtomicInteger()
            manager.onSubmitProof = { sent.incrementAndGet(); SubmitResult("proof_$it") }
            // The latch holds both syncs until countDown, so they start together. One must sync
            // the single proof, the other must report that a sync is already in progress, and the
            // submit hook must be called only once.
            val go = CountDownLatch(1)
            val syncs = List(2) { async(Dispatchers.IO) { go.await(); manager.syncPendingProofs() } }
            go.countDown()
            assertEquals(setOf(SyncResult(1, 0), SyncResult(0, 0, "Sync already in progress")), syncs.awaitAll().toSet())
            assertEquals(1, sent.get())
        }
    }

    @Test
    fun retryManagerBacksOffRetriesOnlyWhatItMayAndOpensItsCircuit() = runBlocking {
        // Calls fail while the count is below 3, so the first two attempts throw and the third
        // returns "sent", which uses both allowed retries.
        val retry = RetryManager(maxRetries = 2, initialDelayMs = 20)
        val delays = mutableListOf<Long>()
        var calls = 0
        val result = retry.executeWithRetry(
            operation = { if (++calls < 3) throw IOException("down") else "sent" },
            onRetry = { _, delay, _ -> delays += delay }
        )
        assertEquals("sent", result.getOrNull())
        // The delays double from the initial 20 ms: the first lies in 20..23 and the second in
        // 40..47, each range leaving a little room above its base value.
        assertTrue("$delays", delays.size == 2 && delays[0] in 20L..23L && delays[1] in 40L..47L)

        calls = 0
        // shouldRetry returning false makes each call run the operation once and then fail.
        val refused = suspend { retry.executeWithRetry<Unit>(operation = { calls++; throw IOException("bad") }, shouldRetry = { false }) }
        repeat(4) { refused() }
        assertEquals(4, calls)
        assertFalse(retry.isCircuitOpen())
        // Four refused calls leave the circuit closed and the fifth opens it. The call after that
        // fails with CircuitBreakerOpenException without running the operation, so calls stays at
        // 5.
        refused()
        assertTrue(retry.isCircuitOpen())
        assertTrue(refused().exceptionOrNull() is CircuitBreakerOpenException)
        assertEquals(5, calls)
    }
}
