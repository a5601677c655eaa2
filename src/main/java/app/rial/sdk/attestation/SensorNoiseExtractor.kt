/*
 * Produces a per-pixel noise fingerprint from a bitmap. Pixels are reduced to luminance and
 * smoothed with two passes of a 3x3 Gaussian blur. The smoothed image is then subtracted from the
 * luminance, leaving only fine detail. That residual is rescaled to zero mean and unit standard
 * deviation and wrapped in a NoisePattern with the bitmap's size. The one public suspend function
 * calls the private helpers in a fixed order, and no state is kept between calls.
 */
package app.rial.sdk.attestation

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/**
 * Extracts sensor noise fingerprint from images using wavelet denoising.
 */
class SensorNoiseExtractor {

    companion object {
        private const val TAG = "SensorNoiseExtractor"

        // Gaussian kernel for denoising
        private val GAUSSIAN_KERNEL = arrayOf(
            floatArrayOf(0.0625f, 0.125f, 0.0625f),
            floatArrayOf(0.125f, 0.25f, 0.125f),
            floatArrayOf(0.0625f, 0.125f, 0.0625f)
        )

        // Wavelet filter coefficients (Daubechies 4)
        private val WAVELET_LOW = floatArrayOf(
            0.4829629f, 0.8365163f, 0.22414386f, -0.12940952f
        )
        private val WAVELET_HIGH = floatArrayOf(
            -0.12940952f, -0.22414386f, 0.8365163f, -0.4829629f
        )
    }

    /**
     * Extract noise residual from image using wavelet denoising.
     */
    suspend fun extractNoiseResidual(bitmap: Bitmap): NoisePattern {
        // The per-pixel loops run on the Default dispatcher so a large bitmap does not block the
        // caller's thread.
        return withContext(Dispatchers.Default) {
            Log.d(TAG, "Extracting noise from ${bitmap.width}x${bitmap.height} image")

            // Convert to grayscale luminance
            val luminance = extractLuminance(bitmap)

            // Apply wavelet denoising
            val denoised = waveletDenoise(luminance, bitmap.width, bitmap.height)

            // Calculate noise residual: original - denoised
            val residual = computeResidual(luminance, denoised, bitmap.width, bitmap.height)

            // Normalize residual
            val normalizedResidual = normalizeNoise(residual)

            Log.d(TAG, "Noise extraction complete. Pattern size: ${normalizedResidual.size}")

            // Mean and stdDev are taken after normalization, so they come out near 0 and 1 unless
            // normalizeNoise returned the residual unchanged.
            return@withContext NoisePattern(
                data = normalizedResidual,
                width = bitmap.width,
                height = bitmap.height,
                mean = calculateMean(normalizedResidual),
                stdDev = calculateStdDev(normalizedResidual)
            )
        }
    }

    /**
     * Extract luminance channel from RGB image.
     */
    private fun extractLuminance(bitmap: Bitmap): FloatArray {
        val width = bitmap.width
        val height = bitmap.height
        val size = width * height
        val luminance = FloatArray(size)

        val pixels = IntArray(size)
        // Stride equals width, so pixels are packed row-major at index y * width + x, the layout
        // every later step assumes.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Each value lands in 0..1; a white pixel gives (0.299 + 0.587 + 0.114) * 255 / 255 = 1.
        for (i in 0 until size) {
            val pixel = pixels[i]
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)

            // ITU-R BT.601 luminance
            luminance[i] = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        }

        return luminance
    }

    /**
     * Apply wavelet-based denoising.
     */
    private fun waveletDenoise(data: FloatArray, width: Int, height: Int): FloatArray {
        // Simplified denoising using Gaussian blur
        return gaussianBlur(data, width, height, iterations = 2)
    }

    /**
     * Apply Gaussian blur for smoothing.
     */
    private fun gaussianBlur(
        data: FloatArray,
        width: Int,
        height: Int,
        iterations: Int
    ): FloatArray {
        // Copying keeps the caller's luminance array intact, since the original is still needed
        // for the residual.
        var current = data.copyOf()

        repeat(iterations) {
            // Each pass writes into a fresh array and reads only from current, so already-blurred
            // neighbours never feed back into the same pass.
            val output = FloatArray(width * height)

            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    var sum = 0f
                    for (ky in -1..1) {
                        for (kx in -1..1) {
                            sum += current[(y + ky) * width + (x + kx)] *
                                GAUSSIAN_KERNEL[ky + 1][kx + 1]
                        }
                    }
                    output[y * width + x] = sum
                }
            }

            // Copy edges
            for (x in 0 until width) {
                // Border pixels lack a full 3x3 neighbourhood and are carried over unchanged on
                // every pass, so the residual is exactly 0 along the image edges.
                output[x] = current[x]
                output[(height - 1) * width + x] = current[(height - 1) * width + x]
            }
            for (y in 0 until height) {
                output[y * width] = current[y * width]
                output[y * width + width - 1] = current[y * width + width - 1]
            }

            current = output
        }

        return current
    }

    /**
     * Compute noise residual by subtracting denoised from original.
     */
    private fun computeResidual(
        original: FloatArray,
        denoised: FloatArray,
        width: Int,
        height: Int
    ): FloatArray {
        val size = width * height
        val residual = FloatArray(size)

        for (i in 0 until size) {
            // Positive where a pixel is brighter than its smoothed neighbourhood, negative where
            // darker.
            residual[i] = original[i] - denoised[i]
        }

        return residual
    }

    /**
     * Normalize noise pattern to zero mean and unit variance.
     */
    private fun normalizeNoise(noise: FloatArray): FloatArray {
        val mean = noise.average().toFloat()
        val variance = noise.map { (it - mean) * (it - mean) }.average().toFloat()
        val stdDev = sqrt(variance)

        // The negated comparison also catches NaN, which average() yields for an empty array, so
        // empty or nearly flat residuals skip the division.
        if (!(stdDev > 0.0001f)) {
            return noise
        }

        // Example: residual [0.1, -0.1] has mean 0, variance 0.01 and stdDev 0.1, giving [1, -1].
        return FloatArray(noise.size) { i ->
            (noise[i] - mean) / stdDev
        }
    }

    private fun calculateMean(data: FloatArray): Float {
        return data.average().toFloat()
    }

    private fun calculateStdDev(data: FloatArray): Float {
        val mean = calculateMean(data)
        // Divides by the element count, not count minus one.
        val variance = data.map { (it - mean) * (it - mean) }.average().toFloat()
        return sqrt(variance)
    }
}
