package app.rial.sdk.capture

import android.net.Uri
import app.rial.sdk.crypto.ImageMetadata

/**
 * Result of in-SDK image capture.
 */
data class CaptureResult(
    /** URI of the captured image file */
    val imageUri: Uri,
    /** Image metadata including cryptographic proofs */
    val metadata: ImageMetadata,
)
