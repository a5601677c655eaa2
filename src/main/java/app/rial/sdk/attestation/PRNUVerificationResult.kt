package app.rial.sdk.attestation

/**
 * Result of PRNU correlation verification.
 *
 * @param isVerified Whether the image matches the expected device fingerprint.
 * @param confidence Confidence of the verification.
 * @param correlationScore Correlation score against the device fingerprint.
 * @param reason Human-readable failure or success reason.
 */
data class PRNUVerificationResult(
    val isVerified: Boolean,
    val confidence: Float,
    val correlationScore: Float,
    val reason: String
)
