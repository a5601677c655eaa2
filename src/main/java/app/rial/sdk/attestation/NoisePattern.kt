package app.rial.sdk.attestation

/**
 * Holds an extracted PRNU noise pattern with geometry.
 *
 * The noise pattern is a 2D grid of float values representing the
 * sensor-specific noise fingerprint.
 *
 * @param data 2D noise values in row-major order (height x width).
 * @param width Pattern width.
 * @param height Pattern height.
 * @param mean Mean value of the noise values.
 * @param stdDev Standard deviation of the noise values.
 */
data class NoisePattern(
    val data: FloatArray,
    val width: Int,
    val height: Int,
    val mean: Float,
    val stdDev: Float
) {
    /**
     * Equality covers only the noise values and the size, so two patterns are equal even when mean
     * and stdDev differ. The arrays are compared by content rather than by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NoisePattern

        return data.contentEquals(other.data) &&
                width == other.width &&
                height == other.height
    }

    /**
     * Uses the same fields as equals, so equal patterns always hash alike.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
