package app.rial.sdk.attestation

/**
 * Result of screen/print artifact detection.
 */
data class ArtifactDetectionResult(
    /** True if artifacts consistent with screen or print were detected. */
    val isScreenOrPrint: Boolean,
    /** Confidence score of the result. */
    val confidence: Float,
    /** List of detected artifacts. */
    val artifacts: List<DetectedArtifact>,
    /** Human-readable explanation of the result. */
    val reason: String
)
