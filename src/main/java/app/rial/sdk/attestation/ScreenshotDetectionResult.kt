package app.rial.sdk.attestation

/**
 * Result of a screenshot detection check.
 *
 * @param isScreenshot Whether the image is classified as a screenshot.
 * @param confidence Detection confidence.
 * @param noiseVariance Raw noise variance measured from the image.
 * @param reason Human-readable explanation of the result.
 */
data class ScreenshotDetectionResult(
    val isScreenshot: Boolean,
    val confidence: Float,
    val noiseVariance: Float = 0f,
    val reason: String
)
