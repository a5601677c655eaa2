/*
 * Builds a camera-sensor fingerprint by averaging noise residuals from many reference photos,
 * keeps it in memory and in a file in the app's private files directory, and scores later images
 * against it. Every public scoring path first decodes the image at reduced size with
 * loadAndScaleBitmap, then has SensorNoiseExtractor produce a residual, and then maps a statistic
 * to a verdict. verifyImage uses the Pearson correlation with the stored fingerprint.
 * detectScreenshot uses the residual's variance and needs no fingerprint. The sensorFingerprint
 * field is shared state: it is loaded at construction, replaced by buildFingerprint, read by
 * verifyImage and getFingerprintInfo, and nulled by clearFingerprint.
 */
package app.rial.sdk.attestation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sensor Fingerprint (PRNU - Photo Response Non-Uniformity)
 *
 * This implementation provides:
 * - Sensor noise fingerprint extraction from device camera
 * - Image verification against sensor fingerprint
 * - Screenshot/re-photo detection (synthetic images lack sensor noise)
 *
 * The sensor fingerprint is stored in the app's private files directory.
 */
class PRNUAnalyzer(private val context: Context) {

    companion object {
        private const val TAG = "PRNUAnalyzer"
        private const val FINGERPRINT_FILE = "sensor_fingerprint.dat"

        // Minimum images needed for reliable fingerprint
        const val MIN_REFERENCE_IMAGES = 10
        /**
         * At or above this count of used images, getFingerprintInfo reports HIGH quality. For
         * example, 30 reference images that all decode give HIGH.
         */
        const val RECOMMENDED_REFERENCE_IMAGES = 30

        // Correlation thresholds for verification
        const val THRESHOLD_HIGH_CONFIDENCE = 0.7f
        /**
         * Correlation bands are checked from highest to lowest, so a score of 0.5 falls in the
         * medium band and is reported as verified with confidence 0.7.
         */
        const val THRESHOLD_MEDIUM_CONFIDENCE = 0.4f
        /**
         * Scores from 0.2 up to just under 0.4 are reported as not verified, with confidence 0.3.
         * Anything below 0.2 gets confidence 0.1.
         */
        const val THRESHOLD_LOW_CONFIDENCE = 0.2f

        // Image processing
        private const val PROCESSING_SCALE = 4 // Downscale for faster processing
    }

    /**
     * The same extractor instance serves building, verification and screenshot detection, so every
     * residual comes from the same method.
     */
    private val noiseExtractor = SensorNoiseExtractor()

    // Sensor fingerprint (averaged noise pattern from reference images)
    private var sensorFingerprint: SensorFingerprint? = null

    /**
     * Runs on the constructing thread and reads the file synchronously. If no file exists or it
     * cannot be read, the analyzer starts with no fingerprint.
     */
    init {
        loadFingerprint()
    }

    /**
     * Build sensor fingerprint from reference images
     */
    suspend fun buildFingerprint(
        imageUris: List<Uri>,
        onProgress: ((Float) -> Unit)? = null
    ): SensorFingerprint = withContext(Dispatchers.Default) {
        // Fails fast with IllegalArgumentException before any decoding, for example with 9 URIs.
        require(imageUris.size >= MIN_REFERENCE_IMAGES) {
            "Need at least $MIN_REFERENCE_IMAGES images to build fingerprint, got ${imageUris.size}"
        }

        Log.d(TAG, "Building fingerprint from ${imageUris.size} images")

        val noisePatterns = mutableListOf<NoisePattern>()
        var fingerprintWidth = 0
        var fingerprintHeight = 0

        // One image that fails to open, decode or extract is logged and skipped, so the loop goes
        // on with the rest.
        imageUris.forEachIndexed { index, uri ->
            try {
                val bitmap = loadAndScaleBitmap(uri)
                if (bitmap != null) {
                    try {
                        // Track dimensions for fingerprint metadata
                        if (fingerprintWidth == 0) {
                            fingerprintWidth = bitmap.width
                            fingerprintHeight = bitmap.height
                        }

                        // Only images with the first image's dimensions are used
                        if (bitmap.width == fingerprintWidth && bitmap.height == fingerprintHeight) {
                            // Extract noise pattern
                            val pattern = noiseExtractor.extractNoiseResidual(bitmap)
                            noisePatterns.add(pattern)
                        }
                    } finally {
                        // Used, skipped for its size or failed, the bitmap is released
                        bitmap.recycle()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing image $index", e)
            }

            // Progress advances even for skipped images and always ends at 1.0. For example, after
            // index 4 of 10 URIs it reports 0.5.
            onProgress?.invoke((index + 1).toFloat() / imageUris.size)
        }

        // The error is raised only if every image was unusable, so a fingerprint may be built from
        // fewer than MIN_REFERENCE_IMAGES patterns.
        if (noisePatterns.isEmpty()) {
            throw IllegalStateException("Could not extract noise from any images")
        }

        Log.d(TAG, "Extracted ${noisePatterns.size} noise patterns")

        // Average all noise patterns to create fingerprint
        val averagedNoise = averageNoisePatterns(noisePatterns)

        // imageCount is the number of patterns actually averaged, not the number of URIs passed
        // in. Because of this, getFingerprintInfo can report LOW quality.
        val fingerprint = SensorFingerprint(
            data = averagedNoise,
            width = fingerprintWidth,
            height = fingerprintHeight,
            imageCount = noisePatterns.size,
            createdAt = System.currentTimeMillis()
        )

        // Store fingerprint
        sensorFingerprint = fingerprint
        // The in-memory fingerprint is already replaced at this point. A failed save is only
        // logged, so the new fingerprint lasts only until the process ends.
        saveFingerprint(fingerprint)

        Log.d(TAG, "Fingerprint built successfully: ${fingerprintWidth}x${fingerprintHeight}, ${noisePatterns.size} images")

        return@withContext fingerprint
    }

    /**
     * Verify if an image matches the sensor fingerprint
     * Returns correlation score and match confidence
     */
    suspend fun verifyImage(imageUri: Uri): PRNUVerificationResult = withContext(Dispatchers.Default) {
        // Without a fingerprint (none built, the file failed to load, or it was cleared)
        // verification returns an unverified result instead of throwing.
        val fingerprint = sensorFingerprint
            ?: return@withContext PRNUVerificationResult(
                isVerified = false,
                confidence = 0f,
                correlationScore = 0f,
                reason = "No sensor fingerprint available. Build fingerprint first."
            )

        try {
            val bitmap = loadAndScaleBitmap(imageUri)
                ?: return@withContext PRNUVerificationResult(
                    isVerified = false,
                    confidence = 0f,
                    correlationScore = 0f,
                    reason = "Could not load image"
                )

            // Check dimensions match
            if (bitmap.width != fingerprint.width || bitmap.height != fingerprint.height) {
                // Comparison needs element-for-element alignment, so the decoded size must equal
                // the fingerprint's exactly. For example, a 1000x750 fingerprint rejects a rotated
                // 750x1000 image.
                bitmap.recycle()
                return@withContext PRNUVerificationResult(
                    isVerified = false,
                    confidence = 0f,
                    correlationScore = 0f,
                    reason = "Image dimensions don't match fingerprint"
                )
            }

            // Extract noise pattern from test image
            val testNoise = noiseExtractor.extractNoiseResidual(bitmap)
            // The bitmap is released once the residual is taken, because only the pattern's data
            // is needed from here on.
            bitmap.recycle()

            // Calculate correlation with sensor fingerprint
            val correlation = calculateCorrelation(testNoise.data, fingerprint.data)

            Log.d(TAG, "PRNU correlation: $correlation")

            // Determine match and confidence based on correlation score
            val (matches, confidence, message) = when {
                // The first band whose lower bound the score meets wins. A correlation of 0.7 or
                // more gives confidence 0.95.
                correlation >= THRESHOLD_HIGH_CONFIDENCE -> Triple(
                    true,
                    0.95f,
                    "High confidence: Image matches sensor fingerprint"
                )
                correlation >= THRESHOLD_MEDIUM_CONFIDENCE -> Triple(
                    true,
                    0.7f,
                    "Medium confidence: Image likely from this sensor"
                )
                correlation >= THRESHOLD_LOW_CONFIDENCE -> Triple(
                    false,
                    0.3f,
                    "Low confidence: Image may not be from this sensor"
                )
                else -> Triple(
                    false,
                    0.1f,
                    "Image does not match sensor fingerprint (possible screenshot or different camera)"
                )
            }

            PRNUVerificationResult(
                isVerified = matches,
                confidence = confidence,
                correlationScore = correlation,
                reason = message
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error verifying image", e)
            PRNUVerificationResult(
                isVerified = false,
                confidence = 0f,
                correlationScore = 0f,
                reason = "Verification error: ${e.message}"
            )
        }
    }

    /**
     * Detect if image is likely a screenshot or re-photographed
     * Screenshots and digital composites lack the sensor noise pattern
     */
    suspend fun detectScreenshot(imageUri: Uri): ScreenshotDetectionResult = withContext(Dispatchers.Default) {
        try {
            val bitmap = loadAndScaleBitmap(imageUri)
                ?: return@withContext ScreenshotDetectionResult(
                    isScreenshot = false,
                    confidence = 0f,
                    reason = "Could not load image"
                )

            // Extract noise pattern
            val noise = noiseExtractor.extractNoiseResidual(bitmap)
            bitmap.recycle()

            // Calculate noise statistics
            val noiseVariance = calculateVariance(noise.data)

            Log.d(TAG, "Noise variance: $noiseVariance")

            val (isScreenshot, confidence, message) = when {
                // Lower residual variance means less sensor-like noise. For example, a variance of
                // 0.003 misses the first band but falls under 0.005, so the image is flagged as a
                // screenshot with confidence 0.6.
                noiseVariance < 0.001f -> Triple(
                    true,
                    0.9f,
                    "Very low noise variance - likely screenshot or digital image"
                )
                noiseVariance < 0.005f -> Triple(
                    true,
                    0.6f,
                    "Low noise variance - possibly screenshot or heavily processed"
                )
                noiseVariance < 0.01f -> Triple(
                    false,
                    0.4f,
                    "Moderate noise - possibly compressed camera image"
                )
                else -> Triple(
                    false,
                    0.1f,
                    "Normal sensor noise detected"
                )
            }

            ScreenshotDetectionResult(
                isScreenshot = isScreenshot,
                confidence = confidence,
                noiseVariance = noiseVariance,
                reason = message
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error detecting screenshot", e)
            ScreenshotDetectionResult(
                isScreenshot = false,
                confidence = 0f,
                noiseVariance = 0f,
                reason = "Detection error: ${e.message}"
            )
        }
    }

    /**
     * Check if sensor fingerprint is available
     */
    fun hasFingerprint(): Boolean = sensorFingerprint != null

    /**
     * Get fingerprint info
     */
    fun getFingerprintInfo(): FingerprintInfo? {
        // Quality is derived on each call from imageCount. For example, 12 used images give MEDIUM
        // and 5 give LOW.
        val fp = sensorFingerprint ?: return null
        return FingerprintInfo(
            imageCount = fp.imageCount,
            width = fp.width,
            height = fp.height,
            createdAt = fp.createdAt,
            quality = when {
                fp.imageCount >= RECOMMENDED_REFERENCE_IMAGES -> FingerprintQuality.HIGH
                fp.imageCount >= MIN_REFERENCE_IMAGES -> FingerprintQuality.MEDIUM
                else -> FingerprintQuality.LOW
            }
        )
    }

    /**
     * Clear sensor fingerprint
     */
    fun clearFingerprint() {
        sensorFingerprint = null
        // Both the memory copy and the saved file are removed, so a later construction does not
        // reload the old fingerprint. The result of delete is not checked.
        val file = File(context.filesDir, FINGERPRINT_FILE)
        if (file.exists()) {
            file.delete()
        }
        Log.d(TAG, "Fingerprint cleared")
    }

    private fun loadAndScaleBitmap(uri: Uri): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                // Asks the decoder to subsample by 4 in each dimension, so a 4000x3000 photo
                // decodes to about 1000x750. That keeps residual arrays and loops about 16 times
                // smaller.
                inSampleSize = PROCESSING_SCALE
            }
            // If the resolver returns no stream, or the decoder cannot read the data, the result
            // is null. Exceptions are logged and also turned into null.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading bitmap", e)
            null
        }
    }

    private fun averageNoisePatterns(patterns: List<NoisePattern>): FloatArray {
        // All patterns are summed index by index up to the length of the first one.
        if (patterns.isEmpty()) return floatArrayOf()

        val size = patterns[0].data.size
        val averaged = FloatArray(size)

        for (pattern in patterns) {
            for (i in 0 until size) {
                averaged[i] += pattern.data[i]
            }
        }

        // Normalize by count
        val count = patterns.size.toFloat()
        // After this loop each element is the mean across patterns. For example, values 0.2, 0.4
        // and 0.6 at one index average to 0.4.
        for (i in 0 until size) {
            averaged[i] /= count
        }

        // Normalize to unit variance
        val variance = calculateVariance(averaged)
        // Scales the averaged pattern so its variance becomes 1. For example, a variance of 0.04
        // gives a standard deviation of 0.2, so every value is divided by 0.2. A flat pattern with
        // zero variance is left unscaled to avoid division by zero.
        if (variance > 0) {
            val stdDev = sqrt(variance)
            for (i in 0 until size) {
                averaged[i] /= stdDev
            }
        }

        return averaged
    }

    private fun calculateCorrelation(a: FloatArray, b: FloatArray): Float {
        // Arrays of different lengths, or empty arrays, score 0 and cannot be compared.
        if (a.size != b.size || a.isEmpty()) return 0f

        val meanA = a.average().toFloat()
        val meanB = b.average().toFloat()

        var numerator = 0f
        var denomA = 0f
        var denomB = 0f

        for (i in a.indices) {
            val diffA = a[i] - meanA
            val diffB = b[i] - meanB
            numerator += diffA * diffB
            denomA += diffA * diffA
            denomB += diffB * diffB
        }

        // Pearson correlation is invariant to scaling either input, so the result stays in the
        // range -1 to 1 whatever the magnitudes. If either input is constant the denominator is 0,
        // and the score is 0.
        val denominator = sqrt(denomA) * sqrt(denomB)
        return if (denominator > 0) numerator / denominator else 0f
    }

    private fun calculateVariance(data: FloatArray): Float {
        if (data.isEmpty()) return 0f
        val mean = data.average().toFloat()
        // Population variance, which divides by n. For example, data 0, 0, 2, 2 has mean 1 and
        // variance 1.
        return data.map { (it - mean) * (it - mean) }.average().toFloat()
    }

    private fun saveFingerprint(fingerprint: SensorFingerprint) {
        try {
            val file = File(context.filesDir, FINGERPRINT_FILE)
            // Java serialization writes the whole fingerprint object, including its data array,
            // and overwrites any earlier file.
            ObjectOutputStream(FileOutputStream(file)).use { oos ->
                oos.writeObject(fingerprint)
            }
            Log.d(TAG, "Fingerprint saved to ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving fingerprint", e)
        }
    }

    private fun loadFingerprint() {
        try {
            val file = File(context.filesDir, FINGERPRINT_FILE)
            if (file.exists()) {
                // Any read failure or a failed cast is caught below and only logged, so the field
                // stays as it was.
                ObjectInputStream(FileInputStream(file)).use { ois ->
                    sensorFingerprint = ois.readObject() as SensorFingerprint
                }
                Log.d(TAG, "Fingerprint loaded: ${sensorFingerprint?.imageCount} images")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading fingerprint", e)
        }
    }
}
