/*
 * Decides whether an image came straight from a camera by running checks in a fixed order:
 * filename patterns, EXIF tags, pixel dimensions, an optional sensor-fingerprint match, then noise
 * analysis. The first check that does not return Valid is handed back to the caller unchanged. A
 * new Valid is built only when every check passes. Content URIs are first copied into the cache
 * folder, so the file-based EXIF and BitmapFactory readers can open them. The suspend analyses run
 * under runBlocking, so verifyImageSource blocks its calling thread. The other public methods pass
 * fingerprint management and single analyses to lazily built helpers.
 */
package app.rial.sdk.attestation

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking

class CameraSourceVerifier(
    private val context: Context
) {
    private val TAG = "CameraSourceVerifier"

    /**
     * Created on first access, so constructing the verifier does no analyzer setup; fingerprint
     * state lives inside this object.
     */
    private val prnuAnalyzer: PRNUAnalyzer by lazy {
        PRNUAnalyzer(context)
    }

    private val artifactDetector: PhysicalArtifactDetector by lazy {
        PhysicalArtifactDetector(context)
    }

    companion object {
        /**
         * Each entry is matched as a substring of the lowercased filename, and the screenshot list
         * is checked before the stock list, so "Screen_001.png" yields Screenshot via "screen_".
         */
        private val SCREENSHOT_PATTERNS = listOf(
            "screenshot", "screen_", "screencap", "screen-", "scrnshot"
        )

        private val STOCK_PHOTO_PATTERNS = listOf(
            "istockphoto", "shutterstock", "gettyimages", "adobestock",
            "unsplash", "pexels"
        )
    }

    /**
     * Gives Java callers a one-argument overload in which usePRNU is false.
     */
    @JvmOverloads
    fun verifyImageSource(
        imageUri: Uri,
        usePRNU: Boolean = false
    ): SourceVerificationResult {
        // A URI without a path returns Invalid before any check runs.
        val imagePath = imageUri.path ?: return SourceVerificationResult.Invalid("Invalid image path")
        // A content URI's path is no file path, so its bytes are first copied to a file of the same
        // name in a folder of its own.
        val imageFile = if (imageUri.scheme == ContentResolver.SCHEME_CONTENT) {
            try {
                // The copy keeps the last segment of the URI path as its name, replaces any
                // earlier cached file of that name, and is left in place after the call.
                File(File(context.cacheDir, "source_check").apply { mkdirs() }, File(imagePath).name).apply {
                    context.contentResolver.openInputStream(imageUri)?.use { input ->
                        outputStream().use { input.copyTo(it) }
                    }
                }
            } catch (e: Exception) {
                // Any failure while creating the folder, opening the stream or copying becomes
                // Invalid rather than an exception.
                return SourceVerificationResult.Invalid("Could not read image: ${e.message}")
            }
        } else {
            File(imagePath)
        }

        // The cheap name test runs first and the decoding checks follow, so the caller sees the
        // category of the first failing check.
        val filenameResult = checkFilename(imageFile.name)
        if (filenameResult !is SourceVerificationResult.Valid) {
            return filenameResult
        }

        val exifResult = checkExifMetadata(imageFile)
        if (exifResult !is SourceVerificationResult.Valid) {
            return exifResult
        }

        val dimensionsResult = checkDimensions(imageFile)
        if (dimensionsResult !is SourceVerificationResult.Valid) {
            return dimensionsResult
        }

        // A failed PRNU match is rejected only when its confidence is also below 0.3. An
        // unverified result at 0.3 or above still passes, reported as not PRNU-verified.
        var prnuVerified = false
        // The match runs only when requested and a fingerprint is stored; otherwise prnuVerified
        // stays false in the final metadata.
        if (usePRNU && prnuAnalyzer.hasFingerprint()) {
            val prnuResult = runBlocking {
                prnuAnalyzer.verifyImage(imageUri)
            }
            prnuVerified = prnuResult.isVerified
            if (!prnuResult.isVerified && prnuResult.confidence < 0.3f) {
                Log.w(TAG, "PRNU verification failed: ${prnuResult.reason}")
                return SourceVerificationResult.Suspicious(
                    "Image does not match device sensor fingerprint (correlation: ${prnuResult.correlationScore})"
                )
            }
        }

        // Noise analysis runs whether or not usePRNU is set. A screenshot verdict is rejected only
        // above 0.7 confidence, so a result at exactly 0.7 passes.
        val noiseResult = runBlocking {
            prnuAnalyzer.detectScreenshot(imageUri)
        }
        if (noiseResult.isScreenshot && noiseResult.confidence > 0.7f) {
            Log.w(TAG, "Screenshot detected via noise analysis: ${noiseResult.reason}")
            return SourceVerificationResult.Screenshot(
                "Noise analysis indicates screenshot or digital image (variance: ${noiseResult.noiseVariance})"
            )
        }

        // The earlier Valid results are only type-tested, so their metadata, such as make and
        // model, is dropped. Only the noise variance and the fingerprint flag are carried here.
        return SourceVerificationResult.Valid(
            confidence = 0.95,
            source = "camera",
            metadata = mapOf(
                "exif_verified" to "true",
                "filename_verified" to "true",
                "dimensions_verified" to "true",
                "noise_variance" to noiseResult.noiseVariance.toString(),
                "prnu_verified" to prnuVerified.toString()
            )
        )
    }

    /**
     * The Valid returned on a pass, with source "unknown" and confidence 0.9, serves only as a
     * pass marker, because verifyImageSource checks just its type.
     */
    private fun checkFilename(filename: String): SourceVerificationResult {
        val lowerFilename = filename.lowercase()

        SCREENSHOT_PATTERNS.forEach { pattern ->
            if (lowerFilename.contains(pattern)) {
                Log.w(TAG, "Screenshot pattern detected in filename: $pattern")
                return SourceVerificationResult.Screenshot(
                    "Filename contains screenshot pattern: $pattern"
                )
            }
        }

        STOCK_PHOTO_PATTERNS.forEach { pattern ->
            if (lowerFilename.contains(pattern)) {
                Log.w(TAG, "Stock photo pattern detected in filename: $pattern")
                return SourceVerificationResult.StockPhoto(
                    "Filename contains stock photo pattern: $pattern"
                )
            }
        }

        return SourceVerificationResult.Valid(
            confidence = 0.9,
            source = "unknown",
            metadata = emptyMap()
        )
    }

    private fun checkExifMetadata(imageFile: File): SourceVerificationResult {
        return try {
            val exif = ExifInterface(imageFile.absolutePath)

            val make = exif.getAttribute(ExifInterface.TAG_MAKE)
            val model = exif.getAttribute(ExifInterface.TAG_MODEL)

            // One of make or model is enough, and only when both are absent is the image marked
            // Suspicious.
            if (make == null && model == null) {
                Log.w(TAG, "No camera make/model in EXIF data")
                return SourceVerificationResult.Suspicious("Missing camera make/model in EXIF data")
            }

            val datetime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            if (datetime == null) {
                Log.w(TAG, "No datetime original in EXIF data")
                return SourceVerificationResult.Suspicious("Missing datetime original in EXIF data")
            }

            val software = exif.getAttribute(ExifInterface.TAG_SOFTWARE)
            // The match is case-insensitive, so a Software value such as "ScreenShot Tool" is
            // caught.
            if (software != null && software.contains("screenshot", true)) {
                Log.w(TAG, "Screenshot software tag detected: $software")
                return SourceVerificationResult.Screenshot(
                    "Software tag indicates screenshot: $software"
                )
            }

            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
            // A missing orientation is only logged and does not change the result.
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                Log.w(TAG, "No orientation data in EXIF")
            }

            Log.d(TAG, "EXIF verification passed - Make: $make, Model: $model")

            SourceVerificationResult.Valid(
                confidence = 0.95,
                source = "camera",
                metadata = mapOf(
                    "make" to (make ?: "unknown"),
                    "model" to (model ?: "unknown"),
                    "datetime_original" to datetime
                )
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error reading EXIF data", e)
            // An unreadable or non-image file ends as Suspicious rather than throwing out of
            // verifyImageSource.
            SourceVerificationResult.Suspicious("Could not read EXIF data: ${e.message}")
        }
    }

    private fun checkDimensions(imageFile: File): SourceVerificationResult {
        return try {
            val options = BitmapFactory.Options().apply {
                // Only the header is decoded, so no pixel memory is allocated; the decoder sets
                // outWidth and outHeight on the options.
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(imageFile.absolutePath, options)
            val width = options.outWidth
            val height = options.outHeight

            val screenshotDimensions = listOf(
                1080 to 1920,
                1080 to 2400,
                1440 to 2960,
                1440 to 3200,
                1080 to 2340,
                720 to 1280
            )

            screenshotDimensions.forEach { (w, h) ->
                if ((width == w && height == h) || (width == h && height == w)) {
                    Log.w(TAG, "Dimensions match common screenshot resolution: ${width}x${height}")
                    return SourceVerificationResult.Suspicious(
                        "Dimensions match common screenshot resolution: ${width}x${height}"
                    )
                }
            }

            Log.d(TAG, "Dimensions check passed: ${width}x${height}")

            // The aspect ratio is kept to two decimals, so 4000x3000 gives "1.33".
            SourceVerificationResult.Valid(
                confidence = 0.85,
                source = "camera",
                metadata = mapOf(
                    "width" to width.toString(),
                    "height" to height.toString(),
                    "aspect_ratio" to String.format("%.2f", width.toDouble() / height)
                )
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error checking dimensions", e)
            SourceVerificationResult.Suspicious("Could not check dimensions: ${e.message}")
        }
    }

    /**
     * Reports whether the image was taken within toleranceMs of now. With the default 60000, a
     * capture 45 seconds ago gives diff 45000 and returns true.
     */
    fun verifyRecentCapture(file: File, toleranceMs: Long = 60000): Boolean {
        return try {
            val exif = ExifInterface(file.absolutePath)

            val datetime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            if (datetime != null) {
                // EXIF times carry no zone, so the parser reads them in the device's default time
                // zone.
                val dateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                // A null parse result returns false, and an unparsable string throws
                // ParseException, which the catch below also turns into false.
                val captureDate = dateFormat.parse(datetime) ?: return false
                val captureTime = captureDate.time
                val now = System.currentTimeMillis()
                val diff = now - captureTime

                val isRecent = diff <= toleranceMs
                Log.d(TAG, "Capture time verification: ${diff}ms ago (tolerance: ${toleranceMs}ms) - Recent: $isRecent")
                isRecent
            } else {
                // Without EXIF capture time, fall back to the file's modification time
                val lastModified = file.lastModified()
                // lastModified is 0 for a missing file, which makes diff the whole epoch time and
                // the result false.
                val diff = System.currentTimeMillis() - lastModified
                val isRecent = diff <= toleranceMs
                Log.d(TAG, "File time verification: ${diff}ms ago (tolerance: ${toleranceMs}ms) - Recent: $isRecent")
                isRecent
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error verifying recent capture", e)
            false
        }
    }

    /**
     * Stores the fingerprint inside prnuAnalyzer, which is what lets hasSensorFingerprint, and the
     * PRNU step in verifyImageSource, see it afterwards.
     */
    suspend fun buildSensorFingerprint(
        imageUris: List<Uri>,
        onProgress: ((Float) -> Unit)? = null
    ): SensorFingerprint {
        return prnuAnalyzer.buildFingerprint(imageUris, onProgress)
    }

    fun hasSensorFingerprint(): Boolean {
        return prnuAnalyzer.hasFingerprint()
    }

    fun getSensorFingerprintInfo(): FingerprintInfo? {
        return prnuAnalyzer.getFingerprintInfo()
    }

    /**
     * After clearing, verifyImageSource skips the PRNU step even when usePRNU is true.
     */
    fun clearSensorFingerprint() {
        prnuAnalyzer.clearFingerprint()
    }

    suspend fun detectScreenshot(imageUri: Uri): ScreenshotDetectionResult {
        return prnuAnalyzer.detectScreenshot(imageUri)
    }

    suspend fun verifySensorOrigin(imageUri: Uri): PRNUVerificationResult {
        return prnuAnalyzer.verifyImage(imageUri)
    }

    /**
     * The only user of artifactDetector, so that helper is built only when this is first called.
     */
    suspend fun detectPhysicalArtifacts(imageUri: Uri): ArtifactDetectionResult {
        return artifactDetector.detectArtifacts(imageUri)
    }
}
