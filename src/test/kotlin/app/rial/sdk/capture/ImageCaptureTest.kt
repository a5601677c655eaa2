/*
 * Checks the metadata that ImageCapture attaches to a photo, and how LocationProvider picks a last
 * known fix. capturePhoto initializes RialSDK with the given config before each capture, so every
 * capture uses its own config. Location fixes are set on Robolectric's shadow LocationManager, and
 * fine location permission is granted partway through the second test.
 */
package app.rial.sdk.capture

import android.Manifest
import android.content.Context
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import app.rial.sdk.RialConfig
import app.rial.sdk.RialSDK
import app.rial.sdk.capturePhoto
import app.rial.sdk.location.LocationProvider
import app.rial.sdk.startedActivity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageCaptureTest {
    private val activity = startedActivity()

    @Test
    fun captureImageWritesThePhotoWithItsMetadata() {
        val before = System.currentTimeMillis()
        val result = capturePhoto(activity)
        val file = File(result.imageUri.path!!)
        assertEquals(640, BitmapFactory.decodeFile(file.path).width)
        val metadata = result.metadata
        // Lowercase hex of SHA-256 over the final file bytes, EXIF included; the stored hash must
        // match it.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha256, metadata.imageHash)
        assertTrue(metadata.timestamp in before..System.currentTimeMillis())
        // The comparison relies on a second call giving the same attestation.
        assertEquals(RialSDK.getKeystoreManager().generateAttestation(), metadata.deviceAttestation)
        assertNull(metadata.location)

        // With hardware attestation turned off in the config, the attestation stays null.
        val unattested = capturePhoto(activity, "second.jpg", RialConfig(apiKey = "test-api-key-123", enableHardwareAttestation = false))
        assertNull(unattested.metadata.deviceAttestation)
    }

    @Test
    fun locationProviderNeedsFineLocationAndPrefersARecentGpsFix() = runBlocking {
        val provider = LocationProvider(activity)
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun fix(name: String, ageMs: Long) = Location(name).apply { time = System.currentTimeMillis() - ageMs }
        // The network fix is an hour old and the GPS fix 5 seconds old.
        val network = fix(LocationManager.NETWORK_PROVIDER, 3_600_000)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5_000))
        // Without ACCESS_FINE_LOCATION no fix is returned, even though both fixes are set.
        assertNull(provider.getCurrentLocation())

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(LocationManager.GPS_PROVIDER, provider.getCurrentLocation()!!.provider)
        // A GPS fix 61 seconds old is passed over for the hour-old network fix, the very same
        // object. The GPS age cutoff therefore lies between 5 and 61 seconds, while the network
        // fix is taken whatever its age.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 61_000))
        assertSame(network, provider.getCurrentLocation())
    }
}
