/*
 * Tests the claim-link flow, in which MainActivity opens with a claim token and lists the photo
 * requirements that the backend holds for it. The @Before step grants camera and location and sets
 * a network fix before each test. takePhoto answers the camera request with a JPEG written to the
 * cache, so no camera screen runs. The tests check that uploads reach the server with metadata,
 * that completion survives a relaunch, and that server errors and both exit controls work. The
 * time zone changed by the first test is put back by @After.
 */
package app.rial.sample

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.rial.standin.BackendServer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClaimFlowTest {
    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun grantCameraAndPlace() {
        // Sets up each test before launch, so that every uploaded photo's metadata carries this
        // 48.85, 2.35 fix.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 48.85; longitude = 2.35 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
    }

    /**
     * Read when the test instance is built, before any test changes it; JUnit builds a new
     * instance for each test.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun claimLinkToTwoVerifiedPhotosUploadedAndCompletedWhenReopened() {
        // A zone offset from UTC makes a timestamp written as local time without an offset land
        // five hours off, which the two-minute check below would catch.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        val token = BackendServer.DEMO_CLAIM_TOKEN
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://claims.rial.example/capture/$token"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Checks that the https capture link resolves to MainActivity through the package manager.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        launchMain(token).use { scenario ->
            await("0/2 photos")
            listOf("Claim #CLM-2026-0042", "Claimant: Jane Doe", "1. Front of vehicle", "2. Damage close-up")
                .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
            val topBar = compose.onNodeWithText("New Insurance Claim").getUnclippedBoundsInRoot()
            // The claim header's top must not be above the top bar's bottom, so the header is not
            // drawn beneath the bar.
            assertTrue(compose.onNodeWithText("Claim #CLM-2026-0042").getUnclippedBoundsInRoot().top >= topBar.bottom)
            takePhoto(scenario)
            await("1/2 photos")
            compose.onNodeWithText("Uploaded").assertIsDisplayed()
            takePhoto(scenario)
            await("2/2 photos")
        }
        // Reopened after every photo was uploaded, the claim still offers completion.
        launchMain(token).use {
            await("2/2 photos")
            compose.onNodeWithText("Complete Claim").performScrollTo().performClick()
            await("2 verified photos uploaded")
            compose.onNodeWithText("Claim #CLM-2026-0042").assertIsDisplayed()

            val photos = backend.server.photos(token)
            // The server must hold one photo for each requirement, in index order 0 then 1.
            assertEquals(listOf(0, 1), photos.map { it.getInt("requirementIndex") })
            photos.map { it.getJSONObject("metadata") }.forEach { metadata ->
                assertEquals(48.85, metadata.getJSONObject("gps").getDouble("latitude"), 1e-9)
                assertEquals(2.35, metadata.getJSONObject("gps").getDouble("longitude"), 1e-9)
                val taken = Instant.parse(metadata.getString("timestamp"))
                // The timestamp must be within two minutes of now in either direction.
                assertTrue("$taken", Duration.between(taken, Instant.now()).abs() < Duration.ofMinutes(2))
                assertEquals(Build.MODEL, metadata.getString("device"))
                assertTrue(metadata.getString("attestation").startsWith("attestation_v1:"))
            }
            compose.onNodeWithText("Exit").performClick()
            compose.onNodeWithText("Sign in to continue").assertIsDisplayed()
        }
    }

    @Test
    fun unknownTokenShowsTheServersErrorAndExitLeaves() {
        // The token is one the server does not know, so the claim screen shows the server's error
        // text.
        launchMain("no-such-claim").use {
            await("Claim not found or link expired")
            compose.onNodeWithText("Error").assertIsDisplayed()
            compose.onNodeWithText("Exit").performClick()
            compose.onNodeWithText("Sign in to continue").assertIsDisplayed()
        }
    }

    @Test
    fun refusedCompletionShowsTheServersErrorAndTheBackArrowLeaves() {
        val requirement = JSONObject().put("title", "Damage").put("description", "Close-up").put("required", true)
        // Registers a claim with a single required requirement whose title appears in the refusal
        // message below.
        backend.server.addClaim("one-photo", "CLM-1", "Ann Lee", JSONArray().put(requirement))
        launchMain("one-photo").use { scenario ->
            await("0/1 photos")
            takePhoto(scenario)
            await("1/1 photos")
            // Removes the uploaded photo on the server only, so the app still shows 1/1 while the
            // server refuses completion for a missing required photo.
            backend.server.clearPhotos("one-photo")
            compose.onNodeWithText("Complete Claim").performScrollTo().performClick()
            await("Missing required photos: Damage")
            // Both a text "Exit" and an icon described as "Exit" are present; the icon is the one
            // clicked.
            compose.onNodeWithText("Exit").assertIsDisplayed()
            compose.onNodeWithContentDescription("Exit").performClick()
            compose.onNodeWithText("Sign in to continue").assertIsDisplayed()
        }
    }

    /**
     * Unlike the capture test's helper, this wait needs an exact text match and gives up after 10
     * seconds.
     */
    private fun await(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Presses the first "Take Photo" and answers the camera screen with a real JPEG. */
    private fun takePhoto(scenario: ActivityScenario<MainActivity>) {
        // Takes the first "Take Photo" button in tree order.
        compose.onAllNodesWithText("Take Photo").onFirst().performScrollTo().performClick()
        scenario.onActivity { activity ->
            val jpeg = File(activity.cacheDir, "claim-${System.nanoTime()}.jpg")
            // Writes a 64×48 bitmap as a JPEG at quality 90, so that the app receives a decodable
            // image.
            jpeg.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(CameraPreviewActivity::class.java.name, started.intent.component?.className)
            // Returns RESULT_OK with the path extra in place of the camera screen's result.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("captured_image_path", jpeg.path))
        }
    }
}
