package app.rial.sample

import android.os.Build
import app.rial.sdk.RialSDK
import app.rial.sdk.location.LocationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException

/**
 * Process captured image with metadata
 */
internal suspend fun MainActivity.processClaimCapture(
    file: File, claimData: ClaimData, index: Int,
) {
    // Any failure is reported to claimCaptureCallback as ClaimState.Error. With no callback set,
    // the photo is neither uploaded nor reported.
    try {
        val config = RialSDK.getConfig()
        val locationProvider = LocationProvider(this)

        // Get current location if enabled
        val location = if (config.enableLocationProof) locationProvider.getCurrentLocation() else null

        // Create timestamp
        val timestamp = System.currentTimeMillis()

        // Generate hardware attestation if enabled
        val attestation = if (config.enableHardwareAttestation)
            // A disabled feature leaves null here. The key stays in metadata with a null value.
            RialSDK.getKeystoreManager().generateAttestation() else null

        // Create metadata
        val metadata: Map<String, Any?> = mapOf(
            "gps" to location?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) },
            "timestamp" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timestamp)),
            "device" to Build.MODEL, "attestation" to attestation)

        // Upload the photo with its metadata
        claimCaptureCallback?.let { callback ->
            uploadClaimPhoto(file, claimData, index, metadata, callback)
        }
    } catch (e: CancellationException) {
        // A closed screen cancels the capture: that is no failed capture
        throw e
    } catch (e: Exception) {
        LogManager.e("ClaimCapture", "Error processing captured image: ${e.message}", e)
        claimCaptureCallback?.invoke(ClaimState.Error("Failed to process image: ${e.message}"))
    }
}
