/*
 * Checks the verdicts of CameraSourceVerifier on a photo taken through capturePhoto and on gray
 * images that grayImage writes into the activity's cache directory. Each test image differs from a
 * valid photo in one respect, such as its file name, its EXIF, its dimensions or its pixel
 * statistics, so each assertion pins down one rule. Seeded Random instances make the synthetic
 * noisy images the same on every run. The sensor fingerprint is state held by the verifier, and it
 * is cleared at the end of its test.
 */
package app.rial.sdk.attestation

import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import app.rial.sdk.capturePhoto
import app.rial.sdk.grayImage
import app.rial.sdk.startedActivity
import java.io.File
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraSourceVerifierTest {
    private val activity = startedActivity()
    private val verifier = CameraSourceVerifier(activity)

    private fun file(name: String) = File(activity.cacheDir, name)

    /**
     * Writes make, model and a fixed original date into the file in place and returns the same
     * file; verifyRecentCapture later judges that date as not recent.
     */
    private fun withCameraExif(image: File) = image.apply {
        ExifInterface(path).apply {
            setAttribute(ExifInterface.TAG_MAKE, "Maker")
            setAttribute(ExifInterface.TAG_MODEL, "Phone")
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:01:02 03:04:05")
            saveAttributes()
        }
    }

    @Test
    fun verifyImageSourceTellsACameraPhotoFromOtherImages() = runBlocking {
        val photo = File(capturePhoto(activity).imageUri.path!!)
        fun check(image: File) = verifier.verifyImageSource(Uri.fromFile(image))
        assertTrue(check(photo) is SourceVerificationResult.Valid)
        val picked = Uri.parse("content://media/external/images/media/42")
        // Robolectric's shadow resolver serves the photo's bytes for this content URI, so a picked
        // gallery image is also Valid without any file path.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { photo.inputStream() }
        assertTrue(verifier.verifyImageSource(picked) is SourceVerificationResult.Valid)
        // copyTo keeps the bytes and changes only the name, so the Screenshot and StockPhoto
        // verdicts come from the file name alone.
        assertTrue(check(photo.copyTo(file("Screenshot_20260102.jpg"))) is SourceVerificationResult.Screenshot)
        assertTrue(check(photo.copyTo(file("shutterstock_42.jpg"))) is SourceVerificationResult.StockPhoto)
        val random = Random(1)
        // This image has no EXIF at all, noisy pixels and an ordinary 640x480 size, and the
        // verdict is Suspicious.
        val noExif = grayImage(file("plain.jpg"), 640, 480, Bitmap.CompressFormat.JPEG) { _, _ -> 100 + random.nextInt(60) }
        assertTrue(check(noExif) is SourceVerificationResult.Suspicious)
        // A 1080x1920 image fails even with full camera EXIF, and the message names the size it
        // matched.
        val phoneScreen = withCameraExif(grayImage(file("display.jpg"), 1080, 1920, Bitmap.CompressFormat.JPEG) { _, _ -> 100 })
        assertEquals(SourceVerificationResult.Suspicious("Dimensions match common screenshot resolution: 1080x1920"), check(phoneScreen))

        assertFalse(verifier.detectScreenshot(Uri.fromFile(photo)).isScreenshot)
        // A perfectly flat PNG counts as a screenshot, while the noisy camera photo does not.
        assertTrue(verifier.detectScreenshot(Uri.fromFile(grayImage(file("flat.png"), 640, 480) { _, _ -> 100 })).isScreenshot)
    }

    @Test
    fun verifyRecentCaptureReadsTheOriginalDate() {
        val photo = File(capturePhoto(activity).imageUri.path!!)
        assertTrue(verifier.verifyRecentCapture(photo))
        // The fixed EXIF date replaces the capture date in the same file, and the file has just
        // been rewritten. The false result therefore shows that the check reads the EXIF original
        // date rather than the file's time.
        assertFalse(verifier.verifyRecentCapture(withCameraExif(photo)))
    }

    @Test
    fun aSensorFingerprintMatchesOnlyImagesWithItsNoisePattern() = runBlocking {
        // fixed pattern noise in 4x4 blocks, so it survives the analyzer's 1/4 scale decoding
        val pattern = Random(7).let { r -> IntArray(80 * 60) { r.nextInt(25) - 12 } }
        val random = Random(11)
        fun image(name: String, withPattern: Boolean): Uri {
            val shift = random.nextInt(40)
            // Each pixel is 100 plus a gradient of at most (319 + 239 + 39) / 8 = 74, noise of
            // -3..3 and pattern of -12..12. Values therefore stay within 85..189, so coerceIn
            // never clips the pattern. Each image gets its own shift, so the scenes differ while
            // the pattern stays fixed.
            return Uri.fromFile(grayImage(file(name), 320, 240) { x, y ->
                100 + (x + y + shift) / 8 + random.nextInt(7) - 3 + if (withPattern) pattern[y / 4 * 80 + x / 4] else 0
            })
        }
        // Ten reference images are expected to give MEDIUM quality.
        verifier.buildSensorFingerprint((1..10).map { image("reference$it.png", true) })
        assertTrue(verifier.hasSensorFingerprint())
        assertEquals(FingerprintQuality.MEDIUM, verifier.getSensorFingerprintInfo()!!.quality)
        assertTrue(verifier.verifySensorOrigin(image("same-sensor.png", true)).isVerified)
        // The same scene recipe without the pattern must not match.
        assertFalse(verifier.verifySensorOrigin(image("other-sensor.png", false)).isVerified)

        verifier.clearSensorFingerprint()
        assertFalse(verifier.hasSensorFingerprint())
        assertNull(verifier.getSensorFingerprintInfo())
    }

    @Test
    fun detectPhysicalArtifactsFindsRefreshLinesButNothingInASmoothImage() = runBlocking {
        // Rows alternate between 200 and 60 in bands 16 rows tall, a hard periodic horizontal
        // pattern like screen refresh lines.
        val banded = grayImage(file("banded.png"), 640, 480) { _, y -> if (y / 16 % 2 == 0) 200 else 60 }
        val bandedResult = verifier.detectPhysicalArtifacts(Uri.fromFile(banded))
        assertTrue(bandedResult.artifacts.any { it.type == ArtifactType.REFRESH_LINES })
        assertTrue(bandedResult.isScreenOrPrint)

        // A gentle gradient from 90 up to 90 + 15 + 11 = 116, with no edges and no period, must
        // give no artifacts at all.
        val smooth = grayImage(file("smooth.png"), 640, 480) { x, y -> 90 + x / 40 + y / 40 }
        val smoothResult = verifier.detectPhysicalArtifacts(Uri.fromFile(smooth))
        assertEquals(emptyList<DetectedArtifact>(), smoothResult.artifacts)
        assertFalse(smoothResult.isScreenOrPrint)
    }
}
