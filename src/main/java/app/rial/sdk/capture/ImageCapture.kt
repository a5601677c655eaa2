/*
 * Captures one photo on the back camera with CameraX and pairs it with metadata. captureImage
 * reads the SDK config, optionally gets a location, records the time, and suspends in
 * captureImageInternal until the file is written. It then optionally requests an attestation and
 * hashes the saved file. The camera is unbound before binding and again in both result callbacks,
 * so each capture starts and ends with nothing bound.
 */
package app.rial.sdk.capture

import android.content.Context
import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.rial.sdk.RialSDK
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.location.LocationProvider
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.camera.core.ImageCapture as CameraXImageCapture

/**
 * Handles image capture with capture metadata.
 *
 * This class provides functions for capturing images together with
 * a timestamp, optional location, optional device attestation and
 * a SHA-256 hash of the image file.
 */
class ImageCapture(private val context: Context) {

    private val locationProvider = LocationProvider(context)

    /**
     * Capture an image and collect its metadata.
     *
     * @param outputFile Where to save the captured image
     *
     * @return The capture result with the image URI and metadata
     */
    suspend fun captureImage(
        outputFile: File,
    ): CaptureResult {
        val config = RialSDK.getConfig()

        // The location lookup runs before the shutter, so a slow lookup delays the capture itself.
        val location = if (config.enableLocationProof) {
            locationProvider.getCurrentLocation()
        } else {
            null
        }

        // The timestamp is taken just before capture starts, not when the file is saved.
        val timestamp = System.currentTimeMillis()
        val imageUri = captureImageInternal(outputFile)

        val deviceAttestation = when {
            config.enableHardwareAttestation -> generateDeviceAttestation()
            else -> null
        }

        // Hashing must follow captureImageInternal, because only then does outputFile hold the
        // saved image.
        val metadata = ImageMetadata(
            timestamp = timestamp,
            location = location,
            deviceAttestation = deviceAttestation,
            imageHash = computeImageHash(outputFile),
        )

        return CaptureResult(
            imageUri = imageUri,
            metadata = metadata,
        )
    }

    private suspend fun captureImageInternal(
        outputFile: File,
    ): Uri = suspendCancellableCoroutine { continuation ->
        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            // get() blocks the calling thread until the camera provider is ready.
            val cameraProvider = cameraProviderFuture.get()

            val imageCapture = CameraXImageCapture.Builder()
                .setCaptureMode(CameraXImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .build()

            // Clears every use case bound to this provider, including any bound elsewhere, before
            // binding the new one.
            cameraProvider.unbindAll()

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            // If the context is not a LifecycleOwner, error throws and the catch below resumes the
            // coroutine with that exception.
            val lifecycleOwner = context as? LifecycleOwner
                ?: error("Context must be a LifecycleOwner")

            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                imageCapture,
            )

            val outputOptions = CameraXImageCapture.OutputFileOptions.Builder(outputFile).build()

            imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(context),
                object : CameraXImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: CameraXImageCapture.OutputFileResults) {
                        // Unbinding here releases the camera whether the save succeeds or fails.
                        cameraProvider.unbindAll()
                        continuation.resume(Uri.fromFile(outputFile))
                    }

                    override fun onError(exception: ImageCaptureException) {
                        cameraProvider.unbindAll()
                        continuation.resumeWithException(exception)
                    }
                }
            )
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    private fun generateDeviceAttestation(): String? {
        return RialSDK.getKeystoreManager().generateAttestation()
    }

    private fun computeImageHash(file: File): String {
        file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var read: Int
            // read returns -1 at end of stream, which ends the loop; each pass feeds only the
            // bytes actually read.
            while (input.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
            // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest yields a
            // 64-character string.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
