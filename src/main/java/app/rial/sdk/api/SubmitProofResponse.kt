package app.rial.sdk.api

/**
 * Response from proof submission
 */
data class SubmitProofResponse(
    val success: Boolean,
    val proofId: String? = null,
    val verificationUrl: String? = null,
    val message: String,
    val isCached: Boolean = false // True if this result was returned from cache
)
