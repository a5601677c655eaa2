/*
 * Turns a saved capture file into a Captured state. It decodes the bitmap and adds a location and
 * a hardware attestation only when the SDK config enables each. It then stamps the time, hashes
 * the file, and bundles these as ImageMetadata together with the file and the gallery Uri. Any
 * failure other than cancellation becomes an Error state.
 */
package app.rial.sample

import android.graphics.BitmapFactory
import android.net.Uri

import app.rial.sdk.RialSDK
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.location.LocationProvider

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.CancellationException

/**
 * Processes captured image to gather metadata and create CaptureState.Captured
 */
internal suspend fun MainActivity.processCapturedImage(
    file: File,
    galleryUri: Uri?,
    onStateChange: (CaptureState) -> Unit
) {
    try {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val config = RialSDK.getConfig()
        val locationProvider = LocationProvider(this)

        val location = if (config.enableLocationProof) {
            locationProvider.getCurrentLocation()
        } else {
            null
        }

        // Taken after the location lookup returns, so any wait there falls before the timestamp.
        val timestamp = System.currentTimeMillis()
        val hardwareAttestation = if (config.enableHardwareAttestation) {
            RialSDK.getKeystoreManager().generateAttestation()
        } else {
            null
        }

        // Calculate image hash
        val imageHash = file.inputStream().use { stream ->
            val messageDigest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // read returns -1 at end of stream; the file is hashed in chunks of up to 8192 bytes
            // rather than loaded whole.
            while (stream.read(buffer).also { bytesRead = it } > 0) {
                messageDigest.update(buffer, 0, bytesRead)
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all;
            // a byte of -1 prints as ff.
            messageDigest.digest().joinToString("") { "%02x".format(it) }
        }

        val metadata = ImageMetadata(
            timestamp = timestamp,
            location = location,
            deviceAttestation = hardwareAttestation,
            imageHash = imageHash
        )

        onStateChange(CaptureState.Captured(file, bitmap, metadata, galleryUri))
    } catch (e: CancellationException) {
        // A closed screen cancels the capture: that is no failed capture
        throw e
    } catch (e: Exception) {
        onStateChange(CaptureState.Error("Failed to process image: ${e.message}"))
    }
}
