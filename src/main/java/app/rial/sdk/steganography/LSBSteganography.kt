package app.rial.sdk.steganography

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * LSB (Least Significant Bit) Steganography for embedding data in photos
 *
 * Each data bit is written into both of the 2 least significant bits of one RGB channel.
 */
object LSBSteganography {

    private const val HEADER_MARKER = "RIAL"
    private const val TAG = "LSBSteganography"

    // Use 2 bits per channel (R, G, B)
    private const val BITS_PER_CHANNEL = 2

    // Maximum embedded data size in bytes
    private const val MAX_DATA_LENGTH = 10000

    // Number of copies to embed for error recovery
    private const val REDUNDANCY_COUNT = 3

    /**
     * Embed data into an image file
     *
     * @param imageFile Input image file
     * @param data Data string to embed
     * @param outputFile Output file for the steganographic image
     * @return true if embedding succeeded, false otherwise
     */
    fun embedData(imageFile: File, data: String, outputFile: File): Boolean {
        return try {
            // Load source image
            val sourceBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            if (sourceBitmap == null) {
                Log.e(TAG, "Failed to decode image file")
                return false
            }

            // Create a copy we can modify
            val bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true)

            // Prepare data: "RIAL:" + data
            val dataString = "$HEADER_MARKER:$data"
            // The size is counted in UTF-8 bytes rather than characters, and it includes the
            // "RIAL:" prefix.
            val dataBytes = dataString.toByteArray(Charsets.UTF_8)

            // This is the same limit extractDataCopy uses to reject a stored length, so anything
            // longer could never be read back.
            if (dataBytes.size > MAX_DATA_LENGTH) {
                Log.e(TAG, "Data too large to embed: ${dataBytes.size} bytes")
                return false
            }

            // Calculate capacity with redundancy
            val width = bitmap.width
            val height = bitmap.height
            val totalPixels = width * height
            // One bit per channel, in each copy's own third of the image, so copies never overlap
            val maxCapacityBits = (totalPixels / REDUNDANCY_COUNT) * 3 * REDUNDANCY_COUNT
            // For example, "RIAL:abc" is 8 bytes, giving (4 + 8) * 8 = 96 bits per copy and 288
            // bits for all three copies.
            val requiredBitsPerCopy = (4 + dataBytes.size) * 8 // 4 bytes for length + data
            val requiredBitsTotal = requiredBitsPerCopy * REDUNDANCY_COUNT

            if (requiredBitsTotal > maxCapacityBits) {
                Log.e(TAG, "Image too small to embed data. Required: $requiredBitsTotal bits, Available: $maxCapacityBits bits")
                return false
            }

            Log.i(TAG, "Embedding ${dataBytes.size} bytes with ${REDUNDANCY_COUNT}x redundancy into image (${width}x${height})")

            // Embed data multiple times for redundancy
            // Each copy starts in its own third of the image
            for (copyIndex in 0 until REDUNDANCY_COUNT) {
                // Offsets are in bit-index units, two per channel. For a 100x100 image, 10000 / 3
                // = 3333, so the offsets are 0, 19998 and 39996, which are pixels 0, 3333 and
                // 6666.
                val startBitOffset = copyIndex * (totalPixels / REDUNDANCY_COUNT) * 3 * BITS_PER_CHANNEL
                // Any exception thrown while writing a copy, including out-of-bounds, reaches the
                // catch below and the method returns false.
                embedDataCopy(bitmap, dataBytes, startBitOffset)
                Log.i(TAG, "Embedded copy ${copyIndex + 1}/$REDUNDANCY_COUNT at bit offset $startBitOffset")
            }

            // Save as PNG (lossless - required to preserve LSBs)
            FileOutputStream(outputFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }

            Log.i(TAG, "Successfully embedded data into image: ${outputFile.absolutePath}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error embedding data: ${e.message}", e)
            false
        }
    }

    /**
     * Embed a single copy of data starting at the given bit offset
     */
    private fun embedDataCopy(bitmap: Bitmap, dataBytes: ByteArray, startBitOffset: Int) {
        var bitIndex = startBitOffset

        // Store length (4 bytes)
        val dataLength = dataBytes.size
        for (i in 0 until 32) {
            // The length is written big-endian, most significant bit first. It covers the prefixed
            // bytes and not the 4 length bytes.
            val bit = (dataLength shr (31 - i)) and 1
            embedBit(bitmap, bitIndex, bit)
            bitIndex += BITS_PER_CHANNEL
        }

        // Store data bytes
        for (byte in dataBytes) {
            for (i in 7 downTo 0) {
                // For i in 7..0 this picks one bit, so sign extension from toInt() never reaches
                // the result.
                val bit = (byte.toInt() shr i) and 1
                embedBit(bitmap, bitIndex, bit)
                bitIndex += BITS_PER_CHANNEL
            }
        }
    }

    /**
     * Extract data from a steganographic image
     * Uses majority voting across redundant copies for error recovery
     *
     * @param imageFile Image file with embedded data
     * @return Extracted data, or null if not found
     */
    fun extractData(imageFile: File): String? {
        return try {
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode image file")
                return null
            }

            val width = bitmap.width
            val height = bitmap.height
            val totalPixels = width * height
            // This must match the offsets used in embedData, or the copies will be read from the
            // wrong pixels.
            val bitsPerCopy = (totalPixels / REDUNDANCY_COUNT) * 3 * BITS_PER_CHANNEL

            // Try to extract each redundant copy
            val extractedCopies = mutableListOf<String?>()
            for (copyIndex in 0 until REDUNDANCY_COUNT) {
                val startBitOffset = copyIndex * bitsPerCopy
                val extracted = extractDataCopy(bitmap, startBitOffset)
                extractedCopies.add(extracted)
                if (extracted != null) {
                    Log.i(TAG, "Successfully extracted from copy ${copyIndex + 1}/$REDUNDANCY_COUNT")
                } else {
                    Log.w(TAG, "Failed to extract from copy ${copyIndex + 1}/$REDUNDANCY_COUNT")
                }
            }

            val validCopies = extractedCopies.filterNotNull()

            if (validCopies.isEmpty()) {
                Log.w(TAG, "No valid copies found in any region")
                return null
            }

            // Use majority voting (return most common result)
            val result = validCopies.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key

            Log.i(TAG, "Extraction successful: ${validCopies.size}/$REDUNDANCY_COUNT copies valid")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting data: ${e.message}", e)
            null
        }
    }

    /**
     * Extract a single copy of data starting at the given bit offset
     */
    private fun extractDataCopy(bitmap: Bitmap, startBitOffset: Int): String? {
        try {
            var bitIndex = startBitOffset

            // Extract length (4 bytes)
            var length = 0
            for (i in 0 until 32) {
                val bit = extractBit(bitmap, bitIndex)
                // This rebuilds the big-endian length written by embedDataCopy.
                length = (length shl 1) or bit
                bitIndex += BITS_PER_CHANNEL
            }

            // Validate length
            if (length <= 0 || length > MAX_DATA_LENGTH) {
                return null
            }

            // Extract data bytes
            val dataBytes = ByteArray(length)
            for (i in 0 until length) {
                var byte = 0
                for (bit in 7 downTo 0) {
                    val extractedBit = extractBit(bitmap, bitIndex)
                    byte = (byte shl 1) or extractedBit
                    bitIndex += BITS_PER_CHANNEL
                }
                // toByte() keeps the low 8 bits, restoring negative byte values.
                dataBytes[i] = byte.toByte()
            }

            // Convert to string and check header
            val dataString = String(dataBytes, Charsets.UTF_8)
            if (!dataString.startsWith(HEADER_MARKER)) {
                return null
            }

            // Strip the header and separator
            return dataString.substring(HEADER_MARKER.length + 1)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Embed a single bit into the LSBs of a pixel channel
     */
    private fun embedBit(bitmap: Bitmap, bitIndex: Int, bit: Int) {
        // Each bit occupies one channel; three channels per pixel
        val channelIndex = bitIndex / BITS_PER_CHANNEL
        val pixelIndex = channelIndex / 3
        val channelOffset = channelIndex % 3
        val pixelX = pixelIndex % bitmap.width
        val pixelY = pixelIndex / bitmap.width

        // An index past the last row throws. The callers' catch blocks turn this into false or
        // null.
        if (pixelX >= bitmap.width || pixelY >= bitmap.height) {
            throw IllegalStateException("Bit index out of bounds")
        }

        val pixel = bitmap.getPixel(pixelX, pixelY)

        // Both low bits are set to the bit value
        val lowBits = if (bit == 1) 3 else 0

        // Determine which channel to modify (R, G, B)
        val newPixel = when (channelOffset) {
            0 -> {
                // Modify red channel (bits 16-23)
                val red = (pixel shr 16) and 0xFF
                // 0xFC clears the two low bits. For example, red 0xB7 becomes 0xB7 for bit 1 and
                // 0xB4 for bit 0. Alpha and the other channels are left unchanged.
                val newRed = (red and 0xFC) or lowBits
                (pixel and 0xFF00FFFF.toInt()) or (newRed shl 16)
            }
            1 -> {
                // Modify green channel (bits 8-15)
                val green = (pixel shr 8) and 0xFF
                val newGreen = (green and 0xFC) or lowBits
                (pixel and 0xFFFF00FF.toInt()) or (newGreen shl 8)
            }
            else -> {
                // Modify blue channel (bits 0-7)
                val blue = pixel and 0xFF
                val newBlue = (blue and 0xFC) or lowBits
                (pixel and 0xFFFFFF00.toInt()) or newBlue
            }
        }

        bitmap.setPixel(pixelX, pixelY, newPixel)
    }

    /**
     * Extract a single bit from the LSBs of a pixel channel
     */
    private fun extractBit(bitmap: Bitmap, bitIndex: Int): Int {
        val channelIndex = bitIndex / BITS_PER_CHANNEL
        val pixelIndex = channelIndex / 3
        val channelOffset = channelIndex % 3
        val pixelX = pixelIndex % bitmap.width
        val pixelY = pixelIndex / bitmap.width

        if (pixelX >= bitmap.width || pixelY >= bitmap.height) {
            throw IllegalStateException("Bit index out of bounds")
        }

        val pixel = bitmap.getPixel(pixelX, pixelY)

        // A bit reads as 1 if either of the two low bits is set
        return when (channelOffset) {
            0 -> {
                // Extract from red channel (bits 16-23)
                val red = (pixel shr 16) and 0xFF
                if ((red and 1) == 1 || ((red shr 1) and 1) == 1) 1 else 0
            }
            1 -> {
                // Extract from green channel (bits 8-15)
                val green = (pixel shr 8) and 0xFF
                if ((green and 1) == 1 || ((green shr 1) and 1) == 1) 1 else 0
            }
            else -> {
                // Extract from blue channel (bits 0-7)
                val blue = pixel and 0xFF
                if ((blue and 1) == 1 || ((blue shr 1) and 1) == 1) 1 else 0
            }
        }
    }
}
