package app.rial.sdk.network

/**
 * Result of submitting a proof
 */
data class SubmitResult(
    val proofId: String,
    val verificationUrl: String? = null
)
