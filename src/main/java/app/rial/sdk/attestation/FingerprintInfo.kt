/*
 * Summary of a stored fingerprint: image count, size, creation time and quality.
 */
package app.rial.sdk.attestation

data class FingerprintInfo(
    val imageCount: Int,
    val width: Int,
    val height: Int,
    val createdAt: Long,
    val quality: FingerprintQuality
)
