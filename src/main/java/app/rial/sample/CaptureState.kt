/*
 * Models capture progress: idle, loading, capturing, captured, verifying, then success with a
 * proof ID or an error message.
 */
package app.rial.sample

import android.graphics.Bitmap
import android.net.Uri
import java.io.File

/**
 * Capture state
 */
sealed class CaptureState {
    object Idle : CaptureState()
    object Loading : CaptureState()
    object Capturing : CaptureState()
    /**
     * Bitmap and metadata are nullable and galleryUri defaults to null, so only file is always
     * present.
     */
    data class Captured(
        val file: File,
        val bitmap: Bitmap?,
        val metadata: Any?,
        val galleryUri: Uri? = null  // Gallery URI, if any
    ) : CaptureState()
    data class Verifying(val file: File, val bitmap: Bitmap?) : CaptureState()
    data class Success(val proofId: String, val timestamp: String, val verificationUrl: String?) : CaptureState()
    data class Error(val message: String) : CaptureState()
}
