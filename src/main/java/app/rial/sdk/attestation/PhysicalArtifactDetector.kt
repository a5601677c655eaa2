/*
 * Decides whether a picture shows a screen or a print instead of a real scene by running seven
 * separate pixel heuristics on a reduced copy of the image. detectArtifacts decodes the image once
 * and hands the same bitmap to each detector in turn. Each detector returns a scored
 * DetectedArtifact, or null when its score is not above its own threshold. The results are then
 * combined into one ArtifactDetectionResult. The bitmap is recycled only after the last detector
 * has run, so every detector must finish reading pixels before that point.
 */
package app.rial.sdk.attestation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Detects physical artifacts that indicate a photo of a screen or print
 * rather than a direct camera capture.
 *
 * Physical artifacts include:
 * - Moire patterns from screen pixel grids
 * - Refresh lines from CRT/LCD screens
 * - Surface reflections and glare
 * - Printer dot patterns (halftoning)
 * - Edge artifacts from frame/monitor bezels
 * - Gamma anomalies from display calibration
 */
class PhysicalArtifactDetector(private val context: Context) {

    /**
     * Every threshold is compared with a strict greater-than, so a score exactly at the threshold
     * is not reported. ANALYSIS_SCALE is used twice: as the decode downsampling factor and as the
     * column step when building the refresh-line row profile.
     */
    companion object {
        private const val TAG = "PhysicalArtifactDetector"
        private const val MOIRE_THRESHOLD = 0.15f
        private const val REFRESH_LINE_THRESHOLD = 0.12f
        private const val REFLECTION_THRESHOLD = 0.10f
        private const val GAMMA_DEVIATION_THRESHOLD = 0.25f
        private const val HALFTONE_THRESHOLD = 0.18f
        private const val PIXEL_GRID_THRESHOLD = 0.20f
        private const val ANALYSIS_SCALE = 4
    }

    /**
     * Analyzes an image for physical artifacts indicating screen/print capture
     * @param imageUri URI of the image to analyze
     * @return ArtifactDetectionResult with findings
     */
    suspend fun detectArtifacts(imageUri: Uri): ArtifactDetectionResult = withContext(Dispatchers.Default) {
        // Any exception thrown while decoding or analysing is caught at the end and turned into a
        // negative result with confidence 0, so callers never see a throw from this method.
        try {
            val bitmap = loadBitmap(imageUri) ?: return@withContext ArtifactDetectionResult(
                isScreenOrPrint = false,
                confidence = 0f,
                artifacts = emptyList(),
                reason = "Could not load image"
            )

            // Holds only the detectors that passed their thresholds, in the fixed order of the
            // calls below, and that order becomes the order of names in the reason text.
            val detectedArtifacts = mutableListOf<DetectedArtifact>()

            // Run all detection algorithms
            detectMoirePatterns(bitmap)?.let { detectedArtifacts.add(it) }
            detectRefreshLines(bitmap)?.let { detectedArtifacts.add(it) }
            detectPixelGrid(bitmap)?.let { detectedArtifacts.add(it) }
            detectReflections(bitmap)?.let { detectedArtifacts.add(it) }
            detectGammaAnomalies(bitmap)?.let { detectedArtifacts.add(it) }
            detectHalftonePatterns(bitmap)?.let { detectedArtifacts.add(it) }
            detectEdgeHalos(bitmap)?.let { detectedArtifacts.add(it) }

            // Every detector has returned by now, and nothing may touch the bitmap after this
            // call.
            bitmap.recycle()

            // Calculate overall confidence
            val avgConfidence = (detectedArtifacts.sumOf { it.confidence.toDouble() }.toFloat() / 7f).coerceIn(0f, 1f)

            // Determine if this looks like a screen photo
            val hasArtifacts = detectedArtifacts.any { it.confidence > 0.5f } || avgConfidence > 0.3f

            // Lists only display names. Per-detector scores and descriptions stay inside the
            // artifacts list.
            val descriptions = if (detectedArtifacts.isEmpty()) {
                "No physical artifacts detected"
            } else {
                "Detected: ${detectedArtifacts.joinToString(", ") { it.type.displayName }}"
            }

            Log.d(TAG, "Artifact detection complete: $descriptions (confidence: $avgConfidence)")

            ArtifactDetectionResult(
                isScreenOrPrint = hasArtifacts,
                confidence = avgConfidence,
                artifacts = detectedArtifacts,
                reason = descriptions
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting artifacts", e)
            ArtifactDetectionResult(
                isScreenOrPrint = false,
                confidence = 0f,
                artifacts = emptyList(),
                reason = "Detection error: ${e.message}"
            )
        }
    }

    /**
     * Detects moire patterns using autocorrelation of sampled color channels
     */
    private fun detectMoirePatterns(bitmap: Bitmap): DetectedArtifact? {
        // Builds a grid of up to 256×256 samples, stored row by row in three channel lists. The
        // step between samples is width / sampleSize with integer division. For a 1000×750 bitmap
        // that gives sampleSize 256 and steps of 3 and 2. For a 200×150 bitmap it gives sampleSize
        // 150 and an x step of 1, so only the leftmost 150 columns are read.
        val width = bitmap.width
        val height = bitmap.height
        val sampleSize = minOf(width, height, 256)

        // Sample the image at regular intervals
        val rValues = mutableListOf<Float>()
        val gValues = mutableListOf<Float>()
        val bValues = mutableListOf<Float>()

        for (y in 0 until sampleSize) {
            for (x in 0 until sampleSize) {
                val sx = x * (width / sampleSize)
                val sy = y * (height / sampleSize)
                val pixel = bitmap.getPixel(sx, sy)
                rValues.add(Color.red(pixel).toFloat())
                gValues.add(Color.green(pixel).toFloat())
                bValues.add(Color.blue(pixel).toFloat())
            }
        }

        // Detect periodicity in frequency domain approximation
        val rPeriodicity = calculatePeriodicity(rValues, sampleSize)
        val gPeriodicity = calculatePeriodicity(gValues, sampleSize)
        val bPeriodicity = calculatePeriodicity(bValues, sampleSize)

        // Each channel's periodicity moves in steps of 0.05, so the variance rises when the
        // channels repeat at different rates. For example, 0.95, 0.5 and 0.5 give a mean of 0.65
        // and a variance of 0.045. That scales to a moire score of 0.45, which is above the 0.15
        // threshold.
        val variance = calculateVariance(listOf(rPeriodicity, gPeriodicity, bPeriodicity))

        // High variance of periodicity across channels = moire pattern
        val moireScore = (variance * 10f).coerceIn(0f, 1f)

        return if (moireScore > MOIRE_THRESHOLD) {
            DetectedArtifact(
                type = ArtifactType.MOIRE_PATTERN,
                confidence = moireScore,
                description = "Interference patterns detected (score: ${"%.2f".format(moireScore)})"
            )
        } else null
    }

    /**
     * Detects horizontal refresh lines typical of screens
     */
    private fun detectRefreshLines(bitmap: Bitmap): DetectedArtifact? {
        // Reduces each row to one mean brightness, reading every fourth pixel, then counts rows
        // whose neighbourhood of that profile varies strongly.
        val width = bitmap.width
        val height = bitmap.height

        // Analyze horizontal brightness profile
        val horizontalProfile = FloatArray(height)
        for (y in 0 until height) {
            var sum = 0f
            for (x in 0 until width step ANALYSIS_SCALE) {
                val pixel = bitmap.getPixel(x, y)
                sum += (Color.red(pixel) +
                       Color.green(pixel) +
                       Color.blue(pixel)) / 3f
            }
            horizontalProfile[y] = sum / (width / ANALYSIS_SCALE)
        }

        // Look for periodic brightness variations (banding)
        var bandingScore = 0f
        val windowSize = 20

        // Skips the top and bottom 20 rows. Each remaining row whose local variance is above 5
        // adds 0.01 to the score. It takes about a dozen such rows to pass the 0.12 threshold, and
        // 100 rows saturate the score at 1.
        for (y in windowSize until height - windowSize) {
            val localVariance = calculateLocalVariance(horizontalProfile, y, windowSize)

            // High local variance suggests banding
            if (localVariance > 5f) {
                bandingScore += 0.01f
            }
        }

        val refreshScore = bandingScore.coerceIn(0f, 1f)

        return if (refreshScore > REFRESH_LINE_THRESHOLD) {
            DetectedArtifact(
                type = ArtifactType.REFRESH_LINES,
                confidence = refreshScore,
                description = "Horizontal banding detected (score: ${"%.2f".format(refreshScore)})"
            )
        } else null
    }

    /**
     * Detects pixel grid patterns (LCD screen artifacts)
     */
    private fun detectPixelGrid(bitmap: Bitmap): DetectedArtifact? {
        // Tests nine blocks that start at the thirds of the image. Each block is min(width,
        // height) / 4 on a side.
        val width = bitmap.width
        val height = bitmap.height
        val blockSize = minOf(width, height) / 4

        var gridScore = 0f

        for (by in 0 until 3) {
            for (bx in 0 until 3) {
                val startX = bx * (width / 3)
                val startY = by * (height / 3)

                // Check for regular horizontal and vertical patterns
                val hRegularity = checkHorizontalRegularity(bitmap, startX, startY, blockSize)
                val vRegularity = checkVerticalRegularity(bitmap, startX, startY, blockSize)

                // The regularity helpers return only 0 or 0.5, so this test means both directions
                // showed evenly spaced edges. Each such block adds 0.11, with a maximum of 0.99
                // for all nine. Two blocks give 0.22, which is the fewest that pass the 0.20
                // threshold.
                if (hRegularity > 0.3f && vRegularity > 0.3f) {
                    gridScore += 0.11f
                }
            }
        }

        gridScore = gridScore.coerceIn(0f, 1f)

        return if (gridScore > PIXEL_GRID_THRESHOLD) {
            DetectedArtifact(
                type = ArtifactType.PIXEL_ALIASING,
                confidence = gridScore,
                description = "Pixel grid pattern detected (score: ${"%.2f".format(gridScore)})"
            )
        } else null
    }

    /**
     * Detects surface reflections and glare
     */
    private fun detectReflections(bitmap: Bitmap): DetectedArtifact? {
        // Visits every second pixel, leaving out the one-pixel border, so each centre pixel has
        // all four direct neighbours in range.
        val width = bitmap.width
        val height = bitmap.height
        var highlightCount = 0
        var totalPixels = 0

        // Look for abnormally bright regions with sharp edges
        for (y in 1 until height - 1 step 2) {
            for (x in 1 until width - 1 step 2) {
                totalPixels++
                val center = bitmap.getPixel(x, y)
                val centerBrightness = (Color.red(center) +
                                       Color.green(center) +
                                       Color.blue(center)) / 3f

                // Check if this is a bright spot with surrounding darkness (reflection signature)
                if (centerBrightness > 250f) {
                    val surroundingPixels = listOf(
                        bitmap.getPixel(x - 1, y),
                        bitmap.getPixel(x + 1, y),
                        bitmap.getPixel(x, y - 1),
                        bitmap.getPixel(x, y + 1)
                    )

                    val surroundingBrightness = surroundingPixels.map {
                        (Color.red(it) +
                         Color.green(it) +
                         Color.blue(it)) / 3f
                    }

                    val contrastDiff = centerBrightness - surroundingBrightness.average()
                    if (contrastDiff > 50) {
                        highlightCount++
                    }
                }
            }
        }

        // The ratio is multiplied by 100, so the score is the percentage of sampled pixels that
        // are hotspots. For example, 150 hotspots among 100,000 samples give 0.15, which passes
        // 0.10. Any share of 1% or more reaches the full confidence of 1.
        val reflectionScore = (highlightCount.toFloat() / totalPixels) * 100f

        return if (reflectionScore > REFLECTION_THRESHOLD) {
            DetectedArtifact(
                type = ArtifactType.SURFACE_REFLECTION,
                confidence = reflectionScore.coerceIn(0f, 1f),
                description = "Specular reflections detected ($highlightCount hotspots)"
            )
        } else null
    }

    /**
     * Detects gamma/brightness anomalies from display calibration
     */
    private fun detectGammaAnomalies(bitmap: Bitmap): DetectedArtifact? {
        // Builds a luminance histogram from every third pixel in each direction, using the BT.601
        // weights 0.299, 0.587 and 0.114.
        val width = bitmap.width
        val height = bitmap.height

        // Build histogram
        val histogram = IntArray(256)
        for (y in 0 until height step 3) {
            for (x in 0 until width step 3) {
                val pixel = bitmap.getPixel(x, y)
                val brightness = (Color.red(pixel) * 0.299f +
                                Color.green(pixel) * 0.587f +
                                Color.blue(pixel) * 0.114f).toInt()
                histogram[brightness.coerceIn(0, 255)]++
            }
        }

        // Analyze histogram characteristics
        val totalPixels = histogram.sum()

        // Check for unnatural spikes in histogram
        var suspiciousSpikes = 0
        val anchorPoints = listOf(0, 64, 128, 192, 255)
        // A bin counts as a spike only if it is a strict local maximum and holds more than 2% of
        // all samples.
        val spikeThreshold = totalPixels / 50

        // Scanning bins 5 to 249 keeps the i - 1 and i + 1 indices in range. Because of this,
        // anchor 0 can only match bins 5 to 9, and anchor 255 can only match bins 246 to 249.
        for (i in 5 until 250) {
            if (histogram[i] > histogram[i - 1] &&
                histogram[i] > histogram[i + 1] &&
                histogram[i] > spikeThreshold) {

                // Check if spike is near anchor point
                if (anchorPoints.any { Math.abs(i - it) < 10 }) {
                    suspiciousSpikes++
                }
            }
        }

        // Several spikes near the same anchor each count. The score is spikes / 5, so one spike
        // gives 0.2 and does not pass. Two spikes give 0.4 and do pass.
        val gammaScore = (suspiciousSpikes.toFloat() / anchorPoints.size).coerceIn(0f, 1f)

        return if (gammaScore > GAMMA_DEVIATION_THRESHOLD) {
            DetectedArtifact(
                type = ArtifactType.GAMMA_ANOMALY,
                confidence = gammaScore,
                description = "Unnatural gamma distribution detected"
            )
        } else null
    }

    /**
     * Detects printer halftone dot patterns
     */
    private fun detectHalftonePatterns(bitmap: Bitmap): DetectedArtifact? {
        val width = bitmap.width
        val height = bitmap.height
        // Uses a centred square of at most 128×128 pixels. Each offset compares a pixel with the
        // pixel that same distance away diagonally, down and to the right. The loops stop offset
        // pixels early, so both reads stay inside the square.
        val sampleRegion = minOf(width, height, 128)

        val startX = (width - sampleRegion) / 2
        val startY = (height - sampleRegion) / 2

        // Look for regular grid patterns
        val periodicityScores = mutableListOf<Float>()

        // Check different offsets for pattern matching
        for (offset in listOf(4, 6, 8, 10, 12)) {
            var matchCount = 0f
            var totalCount = 0

            for (y in 0 until sampleRegion - offset) {
                for (x in 0 until sampleRegion - offset) {
                    val px1 = bitmap.getPixel(startX + x, startY + y)
                    val px2 = bitmap.getPixel(startX + x + offset, startY + y + offset)

                    val brightness1 = (Color.red(px1) +
                                      Color.green(px1) +
                                      Color.blue(px1)) / 3f
                    val brightness2 = (Color.red(px2) +
                                      Color.green(px2) +
                                      Color.blue(px2)) / 3f

                    // Similarity runs from 1 for equal brightness down to 0 for black against
                    // white. Averaging it over the square gives one score between 0 and 1 for each
                    // offset.
                    val similarity = 1f - Math.abs(brightness1 - brightness2) / 255f
                    matchCount += similarity
                    totalCount++
                }
            }

            if (totalCount > 0) {
                periodicityScores.add(matchCount / totalCount)
            }
        }

        // An empty score list counts as 0, so no artifact is reported. Smooth content is similar at
        // every offset; a dot grid is similar at its own spacing and not in between, so the spread
        // between the best and the worst offset suggests halftone.
        val halftoneScore = ((periodicityScores.maxOrNull() ?: 0f) - (periodicityScores.minOrNull() ?: 0f)) * 6.67f

        // The factor 6.67 means a spread above about 0.027 passes. For example, scores of 0.95 and
        // 0.91 give 0.04 × 6.67 ≈ 0.27.
        return if (halftoneScore > HALFTONE_THRESHOLD) {
            DetectedArtifact(
                type = ArtifactType.PRINTER_DOTS,
                confidence = halftoneScore.coerceIn(0f, 1f),
                description = "Halftone dot pattern detected"
            )
        } else null
    }

    /**
     * Detects edge halos or ghosting around frames
     */
    private fun detectEdgeHalos(bitmap: Bitmap): DetectedArtifact? {
        // Compares four border strips, each a tenth of the image deep, against the central half of
        // the image.
        val width = bitmap.width
        val height = bitmap.height
        val edgeWidth = width / 10
        val edgeHeight = height / 10

        // Check brightness at edges vs center
        val topEdge = calculateRegionBrightness(bitmap, 0, 0, width, edgeHeight)
        val bottomEdge = calculateRegionBrightness(bitmap, 0, height - edgeHeight, width, edgeHeight)
        val leftEdge = calculateRegionBrightness(bitmap, 0, 0, edgeWidth, height)
        val rightEdge = calculateRegionBrightness(bitmap, width - edgeWidth, 0, edgeWidth, height)
        val center = calculateRegionBrightness(bitmap, width / 4, height / 4, width / 2, height / 2)

        val edgeDeviations = listOf(
            Math.abs(topEdge - center),
            Math.abs(bottomEdge - center),
            Math.abs(leftEdge - center),
            Math.abs(rightEdge - center)
        )

        // A mean difference of 50 brightness levels between the borders and the centre saturates
        // the score. A mean of 10 gives 0.2, which is above the 0.15 cut-off written inline below.
        val haloScore = (edgeDeviations.average() / 50f).toFloat().coerceIn(0f, 1f)

        return if (haloScore > 0.15f) {
            DetectedArtifact(
                type = ArtifactType.EDGE_HALO,
                confidence = haloScore,
                description = "Edge/frame artifacts detected"
            )
        } else null
    }

    /**
     * Helper: Load bitmap at reduced resolution
     */
    private fun loadBitmap(uri: Uri): Bitmap? {
        // Returns null when the stream cannot be opened, when decoding yields nothing, or when any
        // exception is thrown. detectArtifacts treats all of these as "Could not load image".
        return try {
            val options = BitmapFactory.Options().apply {
                // Decodes at about a quarter of the width and height, so every detector works on
                // the reduced bitmap rather than the full image.
                inSampleSize = ANALYSIS_SCALE
            }
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading bitmap", e)
            null
        }
    }

    /**
     * Helper: Calculate periodicity score using autocorrelation
     */
    private fun calculatePeriodicity(values: List<Float>, size: Int): Float {
        // The values are the flattened grid, stored row by row, so a lag compares samples along a
        // row. Near the end of a row, a lag wraps into the next row.
        if (values.size < size) return 0f

        var periodicityScore = 0f
        val maxLag = 20

        // Checks lags 2 to 20. Each lag whose mean similarity is above 0.9 adds 0.05, so the
        // highest possible result is 19 × 0.05 = 0.95.
        for (lag in 2..maxLag) {
            var correlation = 0f
            var count = 0

            for (i in 0 until (values.size - lag)) {
                correlation += 1f - (Math.abs(values[i] - values[i + lag]) / 255f)
                count++
            }

            if (count > 0) {
                correlation /= count
                if (correlation > 0.9f) {
                    periodicityScore += 0.05f
                }
            }
        }

        return periodicityScore.coerceIn(0f, 1f)
    }

    /**
     * Helper: Calculate variance of values
     */
    private fun calculateVariance(values: List<Float>): Float {
        // Returns the population variance, dividing by n and not n − 1. An empty list gives 0.
        if (values.isEmpty()) return 0f
        val mean = values.average().toFloat()
        return values.map { (it - mean).pow(2) }.average().toFloat()
    }

    /**
     * Helper: Calculate local variance around a point
     */
    private fun calculateLocalVariance(values: FloatArray, center: Int, windowSize: Int): Float {
        // Takes the window [center − windowSize, center + windowSize), clamped to the array, which
        // is 40 values when fully inside. detectRefreshLines already keeps centre rows windowSize
        // away from both ends.
        val start = maxOf(0, center - windowSize)
        val end = minOf(values.size, center + windowSize)
        val window = values.slice(start until end)

        return calculateVariance(window)
    }

    /**
     * Helper: Check for horizontal regularity in region
     */
    private fun checkHorizontalRegularity(
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        size: Int
    ): Float {
        val gradients = mutableListOf<Int>()

        val endX = minOf(startX + size, bitmap.width)
        // Scans the single row halfway down the block, clamped to the last row, across up to size
        // columns.
        val endY = minOf(startY + size / 2, bitmap.height - 1)

        // Starts at 0, so a first pixel brighter than 30 is itself recorded as an edge.
        var prevBrightness = 0
        for (x in startX until endX) {
            val pixel = bitmap.getPixel(x, endY)
            val brightness = (Color.red(pixel) +
                             Color.green(pixel) +
                             Color.blue(pixel)) / 3

            if (Math.abs(brightness - prevBrightness) > 30) {
                gradients.add(x)
            }
            prevBrightness = brightness
        }

        // Check if gradients are regularly spaced
        if (gradients.size < 3) return 0f

        val distances = (1 until gradients.size).map { gradients[it] - gradients[it - 1] }
        val avgDistance = distances.average()
        val distanceVariance = distances.map { (it - avgDistance).pow(2) }.average()

        // For example, edges at 10, 18, 26 and 34 give distances of 8, 8 and 8. The variance is 0
        // and the mean is 8, so the result is 0.5. Fewer than three edges give no distances to
        // judge, so they return 0 earlier.
        return if (distanceVariance < 5.0 && avgDistance < 20.0) 0.5f else 0f
    }

    /**
     * Helper: Check for vertical regularity in region
     */
    private fun checkVerticalRegularity(
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        size: Int
    ): Float {
        val gradients = mutableListOf<Int>()

        val endY = minOf(startY + size, bitmap.height)
        // Mirrors the horizontal check: it scans the single column halfway across the block,
        // clamped to the last column, down up to size rows.
        val endX = minOf(startX + size / 2, bitmap.width - 1)

        var prevBrightness = 0
        for (y in startY until endY) {
            val pixel = bitmap.getPixel(endX, y)
            val brightness = (Color.red(pixel) +
                             Color.green(pixel) +
                             Color.blue(pixel)) / 3

            if (Math.abs(brightness - prevBrightness) > 30) {
                gradients.add(y)
            }
            prevBrightness = brightness
        }

        // Check if gradients are regularly spaced
        if (gradients.size < 3) return 0f

        val distances = (1 until gradients.size).map { gradients[it] - gradients[it - 1] }
        val avgDistance = distances.average()
        val distanceVariance = distances.map { (it - avgDistance).pow(2) }.average()

        // Uses the same spacing test as the horizontal check, with a mean gap below 20 pixels and
        // a variance below 5. It returns only 0 or 0.5.
        return if (distanceVariance < 5.0 && avgDistance < 20.0) 0.5f else 0f
    }

    /**
     * Helper: Calculate average brightness in a region
     */
    private fun calculateRegionBrightness(
        bitmap: Bitmap,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ): Float {
        var sum = 0f
        var count = 0

        // Samples every second pixel in each direction and skips any coordinate past the right or
        // bottom edge. A region that lies wholly outside the bitmap, or has zero size, therefore
        // averages to 0.
        for (dy in 0 until height step 2) {
            for (dx in 0 until width step 2) {
                val px = x + dx
                val py = y + dy

                if (px < bitmap.width && py < bitmap.height) {
                    val pixel = bitmap.getPixel(px, py)
                    val brightness = (Color.red(pixel) +
                                     Color.green(pixel) +
                                     Color.blue(pixel)) / 3f
                    sum += brightness
                    count++
                }
            }
        }

        return if (count > 0) sum / count else 0f
    }
}
