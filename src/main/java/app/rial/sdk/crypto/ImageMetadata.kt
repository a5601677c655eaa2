package app.rial.sdk.crypto

import android.location.Location

/**
 * Image metadata for proof generation.
 */
data class ImageMetadata(
    val timestamp: Long,
    val location: Location?,
    val deviceAttestation: String?,
    val imageHash: String
)
