/*
 * Submits zero-knowledge proofs to the Rial HTTP API and checks their verification status, using
 * OkHttp. When a Context is given, NetworkErrorHandler checks connectivity and classifies errors,
 * and ProofCache stores proofs offline; without a Context both are null, so the network counts as
 * available, every thrown error counts as retryable, and failures return plain messages.
 * submitProof checks the network, posts JSON through RetryManager, and then parses the reply, maps
 * an HTTP error to a message, or caches the proof once retries are exhausted. createSyncManager
 * gives SyncManager a callback that posts cached proofs to the same endpoint with the same client
 * and credentials.
 */
package app.rial.sdk.api

import android.content.Context
import android.util.Log

import app.rial.sdk.RialConfig
import app.rial.sdk.crypto.ZKProof
import app.rial.sdk.network.NetworkErrorHandler
import app.rial.sdk.network.NetworkStatus
import app.rial.sdk.network.ProofCache
import app.rial.sdk.network.ProofData
import app.rial.sdk.network.RetryManager
import app.rial.sdk.network.SubmitResult
import app.rial.sdk.network.SyncManager

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Client for communicating with Rial API with error handling.
 * 
 * Features:
 * - Automatic retry
 * - Network error detection and classification
 * - Offline proof caching
 * - Auto-sync when network restored
 */
class RialApiClient(
    private val config: RialConfig,
    private val context: Context? = null
) {
    companion object {
        private const val TAG = "RialApiClient"
    }

    /**
     * All requests share this one client, so the 30-second limits apply to every call, including
     * each retry attempt.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * This is null without a Context, and the checks compare its results with `== false` or use
     * `?:` defaults, so a missing handler never blocks a request.
     */
    private val errorHandler: NetworkErrorHandler? = context?.let { NetworkErrorHandler(it) }
    private val retryManager: RetryManager = RetryManager.DEFAULT
    /**
     * Without a Context there is nothing to cache into, and cacheProofForLater falls back to a
     * plain failure response.
     */
    private val proofCache: ProofCache? = context?.let { ProofCache(it) }

    /**
     * The base URL that requests go to: one without a scheme defaults to https.
     */
    private val baseUrl: String =
        if (!config.baseUrl.startsWith("http://") && !config.baseUrl.startsWith("https://")) {
            "https://${config.baseUrl}"
        } else {
            config.baseUrl
        }
    
    /**
     * Submit ZK proof to API with retry support.
     * 
     * If network is unavailable, proof is cached for later submission.
     * 
     * @param imageFile The image file
     * @param proof The zero-knowledge proof to submit
     * @return Response containing the proof ID and verification URL
     */
    suspend fun submitProof(
        imageFile: File,
        proof: ZKProof
    ): SubmitProofResponse = withContext(Dispatchers.IO) {
        
        // Check network availability
        if (errorHandler?.isNetworkAvailable() == false) {
            // A null handler makes the comparison null rather than false, so only a handler that
            // positively reports no network takes this path.
            Log.w(TAG, "Network unavailable - caching proof for later")
            // Returns at once with no HTTP call; the result is an offline-cached response, or a
            // plain failure when no cache exists or caching throws.
            return@withContext cacheProofForLater(proof)
        }
        
        // Build JSON request body
        val requestBody = JSONObject().apply {
            put("commitment", proof.commitment)
            put("signature", proof.signature)
            put("proof", proof.proof)
            // publicInputs is a map that is wrapped as a nested JSON object, so the server
            // receives the inputs both nested here and partly copied at the top level below.
            put("public_inputs", JSONObject(proof.publicInputs))
            // If the map has no "image_hash" entry, org.json's put with a null value removes the
            // key, so the top-level image_hash is omitted rather than sent as null.
            put("image_hash", proof.publicInputs["image_hash"])
        }
        
        // The request is built once and reused on every retry attempt, because the body is an
        // in-memory string that can be sent again.
        val request = Request.Builder()
            .url("$baseUrl/api/v1/proofs")
            .header("Authorization", "Bearer ${config.apiKey}")
            .header("Content-Type", "application/json")
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()
        
        // Execute with retry
        return@withContext retryManager.executeWithRetry(
            operation = { executeRequest(request) },
            shouldRetry = { error -> errorHandler?.handleError(error)?.isRetryable ?: true },
            onRetry = { attempt, delay, error ->
                Log.i(TAG, "Retry attempt $attempt in ${delay}ms: ${error.message}")
            }
        ).fold(
            onSuccess = { response ->
                if (response.isSuccessful) {
                    // A reply with no body parses as "{}", so optString yields "" for proof_id and
                    // verification_url, but success is still reported.
                    val responseBody = JSONObject(response.body?.string() ?: "{}")
                    SubmitProofResponse(
                        success = true,
                        proofId = responseBody.optString("proof_id"),
                        verificationUrl = responseBody.optString("verification_url"),
                        message = "Proof submitted successfully"
                    )
                } else {
                    // A non-2xx reply reaches this branch as a result rather than an exception, so
                    // it is turned into a failure message and is never cached for later.
                    handleHttpError(response, request, proof)
                }
            },
            onFailure = { error ->
                Log.e(TAG, "All retries failed", error)
                cacheProofForLater(proof)
            }
        )
    }
    
    /**
     * Execute HTTP request (for retry wrapper).
     */
    private fun executeRequest(request: Request): Response {
        // This is a blocking call, which is why both public callers wrap it in Dispatchers.IO. The
        // caller owns the returned Response and must read or close its body.
        return client.newCall(request).execute()
    }
    
    /**
     * Handle HTTP error response.
     */
    private fun handleHttpError(
        response: Response,
        request: Request,
        proof: ZKProof
    ): SubmitProofResponse {
        // Reading the body as a string consumes it, and it is passed on to the error handler, so
        // it must be read only once.
        val errorBody = response.body?.string() ?: ""
        val errorMessage = try {
            val errorJson = JSONObject(errorBody)
            // Precedence is "message", then "error", then "Unknown error". For example,
            // {"error":"bad key"} gives "bad key".
            errorJson.optString("message", errorJson.optString("error", "Unknown error"))
        } catch (e: Exception) {
            // Non-JSON bodies, including an empty one that makes JSONObject throw, land here:
            // plain text is used verbatim and an empty body becomes "Unknown error".
            errorBody.ifEmpty { "Unknown error" }
        }
        
        val networkError = errorHandler?.handleHttpError(response.code, errorBody)
        
        Log.e(TAG, "❌ Proof submission failed!")
        Log.e(TAG, "   HTTP ${response.code}: ${response.message}")
        Log.e(TAG, "   Error: $errorMessage")
        Log.e(TAG, "   URL: ${request.url}")
        
        // The handler's message wins when present. Without a handler, a 401 with body
        // {"message":"invalid"} yields "HTTP 401: invalid".
        val baseMessage = networkError?.message ?: "HTTP ${response.code}: $errorMessage"
        val suggestedAction = networkError?.suggestedAction ?: ""
        
        // A suggested action is appended after ". ", for example "Unauthorized. Check your API
        // key". Otherwise the base message stands alone.
        return SubmitProofResponse(
            success = false,
            message = if (suggestedAction.isNotEmpty()) "$baseMessage. $suggestedAction" else baseMessage
        )
    }
    
    /**
     * Cache proof for later submission when network is available.
     */
    private suspend fun cacheProofForLater(proof: ZKProof): SubmitProofResponse {
        if (proofCache == null) {
            return SubmitProofResponse(
                success = false,
                message = "Network unavailable. Please try again later."
            )
        }
        
        return try {
            // image_hash is read from the public inputs and stringified, and an absent entry
            // becomes "".
            val proofData = ProofData(
                imageHash = proof.publicInputs["image_hash"]?.toString() ?: "",
                commitment = proof.commitment,
                signature = proof.signature,
                publicInputs = proof.publicInputs
            )
            
            // The returned id belongs to the local cache entry, not to the server, which has not
            // seen this proof yet.
            val cachedProof = proofCache.cacheProof(proofData)
            Log.i(TAG, "Proof cached for later: ${cachedProof.id}")
            
            // success stays false even though the proof was saved, so callers must check isCached
            // to tell a deferred submission from a lost one.
            SubmitProofResponse(
                success = false,
                proofId = cachedProof.id,
                message = "Saved offline. Will sync when connected.",
                isCached = true
            )
        } catch (e: Exception) {
            // Any error while caching collapses to the same message as having no cache, so the
            // caller cannot tell the two cases apart.
            Log.e(TAG, "Failed to cache proof", e)
            SubmitProofResponse(
                success = false,
                message = "Network unavailable. Please try again later."
            )
        }
    }
    
    /**
     * Verify proof status by proof ID with retry support.
     * 
     * @param proofId The proof ID to verify
     * @return Response containing verification status
     */
    suspend fun verifyProof(proofId: String): VerifyProofResponse = withContext(Dispatchers.IO) {
        // proofId is placed into the path as given, and the same bearer key authorizes the request
        // as for submission.
        val request = Request.Builder()
            .url("$baseUrl/api/v1/proofs/$proofId/verify")
            .header("Authorization", "Bearer ${config.apiKey}")
            .get()
            .build()
        
        // Execute with retry
        return@withContext retryManager.executeWithRetry(
            operation = { executeRequest(request) },
            shouldRetry = { error -> errorHandler?.handleError(error)?.isRetryable ?: true },
            onRetry = { attempt, delay, error ->
                Log.i(TAG, "Verify retry attempt $attempt in ${delay}ms: ${error.message}")
            }
        ).fold(
            onSuccess = { response ->
                if (response.isSuccessful) {
                    // Fields the server omits take org.json defaults: false for the booleans, 0
                    // for the timestamp and "" for the message.
                    val responseBody = JSONObject(response.body?.string() ?: "{}")
                    VerifyProofResponse(
                        valid = responseBody.optBoolean("valid"),
                        timestamp = responseBody.optLong("timestamp"),
                        hasLocation = responseBody.optBoolean("has_location"),
                        hasAttestation = responseBody.optBoolean("has_attestation"),
                        message = responseBody.optString("message"),
                        proofId = proofId
                    )
                } else {
                    // The handler receives the error body for classification and consumes it when
                    // present. The status code stays readable after close.
                    val networkError = errorHandler?.handleHttpError(
                        response.code,
                        response.body?.string()
                    )
                    // Without a handler the body is not read, so the response is closed here.
                    response.close()
                    // The proofId is not copied into failure responses, unlike the success branch.
                    VerifyProofResponse(
                        valid = false,
                        message = networkError?.message ?: "Verification failed: ${response.code}"
                    )
                }
            },
            onFailure = { error ->
                val networkError = errorHandler?.handleError(error as Exception)
                VerifyProofResponse(
                    valid = false,
                    message = networkError?.message ?: "Verification failed: ${error.message}"
                )
            }
        )
    }
    
    /**
     * Get sync manager for auto-syncing cached proofs.
     * 
     * @return SyncManager instance, or null if context not provided
     */
    fun createSyncManager(): SyncManager? {
        // The callback needs both the cache and the Context, so a client built without a Context
        // cannot auto-sync.
        if (proofCache == null || context == null) return null
        
        // The manager shares this client's RetryManager, so cached resubmissions follow the same
        // retry policy as live submissions.
        return SyncManager(context, proofCache, retryManager).also { manager ->
            manager.onSubmitProof = { proofData ->
                // Submit cached proof to API
                val requestBody = JSONObject().apply {
                    // The resubmitted body holds commitment, signature, public inputs and image
                    // hash, taken from the cached ProofData rather than a ZKProof.
                    put("commitment", proofData.commitment)
                    put("signature", proofData.signature)
                    put("public_inputs", JSONObject(proofData.publicInputs))
                    put("image_hash", proofData.imageHash)
                }
                
                val request = Request.Builder()
                    .url("$baseUrl/api/v1/proofs")
                    .header("Authorization", "Bearer ${config.apiKey}")
                    .header("Content-Type", "application/json")
                    .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (!response.isSuccessful) {
                    // A non-2xx reply is closed, then thrown so the sync side sees it as a failed
                    // attempt rather than a result.
                    response.close()
                    // The message is built after close, which is allowed because code and message
                    // come from the response line, not the body.
                    throw Exception("HTTP ${response.code}: ${response.message}")
                }
                
                val responseBody = JSONObject(response.body?.string() ?: "{}")
                SubmitResult(
                    proofId = responseBody.optString("proof_id"),
                    verificationUrl = responseBody.optString("verification_url")
                )
            }
        }
    }
    
    /**
     * Get the proof cache, or null if context not provided.
     */
    fun getProofCache(): ProofCache? = proofCache
    
    /**
     * Check if network is currently available.
     */
    fun isNetworkAvailable(): Boolean = errorHandler?.isNetworkAvailable() ?: true
    
    /**
     * Get current network status.
     */
    fun getNetworkStatus(): NetworkStatus = 
        errorHandler?.getNetworkStatus() ?: NetworkStatus.UNKNOWN
}
