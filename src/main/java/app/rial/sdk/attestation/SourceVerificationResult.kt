/*
 * Closed set of outcomes for checking where an image came from; only Valid carries a confidence,
 * source and metadata, and every other case carries just a reason string.
 */
package app.rial.sdk.attestation

/**
 * Source verification result types.
 */
sealed class SourceVerificationResult {
    data class Valid(
        val confidence: Double,
        val source: String,
        val metadata: Map<String, String>
    ) : SourceVerificationResult()

    data class Invalid(val reason: String) : SourceVerificationResult()

    data class Screenshot(val reason: String) : SourceVerificationResult()

    data class StockPhoto(val reason: String) : SourceVerificationResult()

    data class Suspicious(val reason: String) : SourceVerificationResult()
}
