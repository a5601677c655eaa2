package app.rial.sdk.api

/**
 * Response from proof verification
 */
data class VerifyProofResponse(
    val valid: Boolean,
    val timestamp: Long? = null,
    val hasLocation: Boolean = false,
    val hasAttestation: Boolean = false,
    val message: String,
    val proofId: String? = null
)
