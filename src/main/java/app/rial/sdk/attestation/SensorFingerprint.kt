package app.rial.sdk.attestation

import java.io.Serializable

/**
 * Represents a device's sensor noise fingerprint (PRNU).
 *
 * The fingerprint reflects the fixed pattern noise (PRNU) caused by
 * imperfections in the camera sensor.
 *
 * @param data Flattened 2D pattern data in row-major order (height x width).
 * @param width Pattern width in pixels.
 * @param height Pattern height in pixels.
 * @param imageCount Number of images used to create this fingerprint.
 * @param createdAt Timestamp when the fingerprint was created.
 */
data class SensorFingerprint(
    val data: FloatArray,
    val width: Int,
    val height: Int,
    val imageCount: Int,
    val createdAt: Long
) : Serializable {

    /**
     * Changing serialVersionUID makes stored fingerprints fail to deserialize.
     */
    companion object {
        /**
         * Serial version UID for serialization compatibility.
         */
        private const val serialVersionUID = 1L
    }

    // Custom equals/hashCode for array comparison
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SensorFingerprint

        // imageCount and createdAt are ignored, so the same pattern built at different times or
        // from different image counts counts as equal. For a 4x3 grid, data holds 12 values, and
        // pixel (x, y) is at y * width + x.
        return data.contentEquals(other.data) &&
                width == other.width &&
                height == other.height
    }

    override fun hashCode(): Int {
        // Hashing only the data is still consistent with equals, because equal fingerprints always
        // have equal data.
        return data.contentHashCode()
    }
}
