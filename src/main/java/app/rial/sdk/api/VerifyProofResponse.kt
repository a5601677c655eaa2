package app.rial.sdk.api

/**
 * Response from proof verification
 */
data class VerifyProofResponse(
    val valid: Boolean,
    val timestamp: Long?,
    val hasLocation: Boolean,
    val hasAttestation: Boolean,
    val message: String,
    val proofId: String? = null
)
