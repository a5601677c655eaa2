/*
 * Round-trips text through LSBSteganography into a PNG, and checks that embedding refuses data
 * beyond the image's capacity. The 320x260 source is the gradient (x * 7 + y * 3) % 256, so pixel
 * values vary across the image.
 */
package app.rial.sdk.steganography

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.rial.sdk.grayImage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LSBSteganographyTest {
    private val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir
    private val image = grayImage(File(dir, "source.png"), 320, 260) { x, y -> (x * 7 + y * 3) % 256 }
    private val output = File(dir, "stego.png")

    @Test
    fun embeddedTextIsExtractedAgain() {
        // Mixes ASCII with multi-byte UTF-8 characters, so extraction must rebuild the same string
        // from its bytes.
        val text = "proof_id=abc123; Grüße, 写真 ✓"
        assertTrue(LSBSteganography.embedData(image, text, output))
        assertEquals(text, LSBSteganography.extractData(output))
    }

    @Test
    fun tooMuchDataOrTooSmallAnImageIsRefused() {
        // room for three copies of 10001 bytes, one more than "RIAL:" and the text may take
        assertFalse(LSBSteganography.embedData(image, "x".repeat(9_996), output))
        // A 10x10 image holds "abc" but not the eight characters of "too long".
        val tiny = grayImage(File(dir, "tiny.png"), 10, 10) { _, _ -> 128 }
        assertFalse(LSBSteganography.embedData(tiny, "too long", output))
        assertTrue(LSBSteganography.embedData(tiny, "abc", output))
    }
}
