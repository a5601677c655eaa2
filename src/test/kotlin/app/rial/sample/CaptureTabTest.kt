/*
 * Drives the sample app's capture tab under Robolectric against the local backend held by
 * BackendRule. Each test signs up a fresh account, then either takes a photo through the real
 * CameraPreviewActivity or cancels the camera, and then checks what the tab shows. The capture
 * helper relays the camera screen's result back into MainActivity's shadow. The tests cover a
 * verified photo, a denied-then-granted camera permission, a rejected API key and a stopped
 * backend. Permissions and system properties are set before launchMain so the launched activity
 * sees them.
 */
package app.rial.sample

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.rial.sdk.RialSDK
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTabTest {
    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Grants through the application's shadow, so the app's later permission checks see the
     * permissions as held; the tests call it before launching the activity.
     */
    private fun grant(vararg permissions: String) =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)

    /**
     * onActivity runs the block on the main thread before it returns, so the lateinit is assigned
     * by the time it is read.
     */
    private fun ActivityScenario<MainActivity>.activity(): MainActivity { lateinit var a: MainActivity; onActivity { a = it }; return a }

    /**
     * Polls until any node's text contains the given text as a substring; waitUntil fails the test
     * once the timeout (15 seconds by default) passes.
     */
    private fun waitForText(text: String, timeoutMillis: Long = 15_000) = compose.waitUntil(timeoutMillis) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Presses capture and answers the camera with CameraPreviewActivity's shutter; the photo's file. */
    private fun capture(main: MainActivity): File {
        // Scrolls first so that the button is in view before it is clicked.
        compose.onNodeWithText("Capture A", substring = true).performScrollTo().performClick()
        // Robolectric records a started activity instead of running it, so the recorded intent is
        // checked to confirm it targets CameraPreviewActivity.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CameraPreviewActivity::class.java.name, started.component?.className)
        // Launches the camera screen for real from the same intent; result waits for that activity
        // to finish, so the shutter press must end it.
        val result = ActivityScenario.launchActivityForResult<CameraPreviewActivity>(started).use { camera ->
            compose.onNodeWithContentDescription("Take photo").performClick()
            // Lets the work started by the shutter settle before the result is read.
            compose.waitForIdle()
            camera.result
        }
        // Hands the camera's result code and data to MainActivity as if the camera screen had
        // returned.
        shadowOf(main).receiveResult(started, result.resultCode, result.resultData)
        waitForText("Verify Photo")
        // The `!!` fails the test if the result lacks the image path extra.
        return File(result.resultData.getStringExtra("captured_image_path")!!)
    }

    @Test
    fun capturesShowsAndVerifiesThePhoto() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        launchMain().use { scenario ->
            val main = scenario.activity()
            // Sets the last known GPS fix that the tab shows, formatted to five decimals: 48.8584
            // becomes "48.85840".
            shadowOf(main.getSystemService(LocationManager::class.java)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8584; longitude = 2.2945; time = System.currentTimeMillis() },
            )
            compose.signUp("capture-ok@example.com")
            val photo = capture(main)
            // Hashes the photo's bytes and writes each byte as two lowercase hex digits (0x0a
            // becomes "0a"), giving the 64-character string the tab must show.
            val sha = MessageDigest.getInstance("SHA-256").digest(photo.readBytes()).joinToString("") { "%02x".format(it) }
            compose.onNodeWithText("SHA-256: $sha").assertExists()
            // A substring match on "Time: 20" accepts any time line that starts with "20", so the
            // exact moment does not matter.
            compose.onNodeWithText("Time: 20", substring = true).assertExists()
            compose.onNodeWithText("Location: 48.85840, 2.29450").assertExists()
            compose.onNodeWithText("Attestation: attestation_v1:", substring = true).assertExists()

            compose.onNodeWithText("Verify Photo").performScrollTo().performClick()
            waitForText("Proof ID: proof_")
            // Reads the shown text rather than asserting on it, so the server-issued id can be
            // reused in the URL check and the SDK call below.
            val proofId = compose.onNodeWithText("Proof ID: ", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.removePrefix("Proof ID: ")
            compose.onNodeWithText("Time: 20", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Verification URL: ${backend.server.baseUrl()}/verify/$proofId").assertIsDisplayed()
            waitForText("Photo verified")
            // The word SUCCESS must not appear on any node.
            compose.onAllNodesWithText("SUCCESS").assertCountEquals(0)
            // Confirms with the backend itself, through the SDK's API client, that the proof is
            // valid.
            assertTrue(runBlocking { RialSDK.getApiClient().verifyProof(proofId) }.valid)
        }
    }

    @Test
    fun withoutCameraPermissionAsksForItAndACancelledCaptureLeavesTheTab() {
        // No permissions are granted here, so the tab offers "Grant Camera Permission".
        launchMain().use { scenario ->
            val main = scenario.activity()
            compose.signUp("capture-ask@example.com")
            compose.onNodeWithText("Grant Camera Permission").performClick()
            val request = shadowOf(main).lastRequestedPermission
            assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
            // Robolectric does not answer the request by itself, so the test grants the
            // permissions and then delivers an all-granted result to the activity.
            grant(*request.requestedPermissions)
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

            compose.onNodeWithText("Capture Authenticated Photo").performClick()
            // A cancelled camera result with no data must leave the capture tab in place.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            compose.onNodeWithText("Authenticated capture").assertIsDisplayed()
            compose.onNodeWithText("Capture Authenticated Photo").assertIsDisplayed()
        }
    }

    @Test
    fun verifyShowsABackendErrorAndABackendThatIsDown() {
        grant(Manifest.permission.CAMERA)
        // With this wrong key set before launch, the first verification is expected to fail with
        // the authentication message.
        System.setProperty("rial.apiKey", "wrong-key-0000")
        launchMain().use { scenario ->
            val main = scenario.activity()
            compose.signUp("capture-err@example.com")
            capture(main)
            compose.onNodeWithText("Verify Photo").performScrollTo().performClick()
            waitForText("Authentication required. Please sign in.")

            capture(main)
            // Stops the backend after the second capture, so that verification cannot reach the
            // server and has to fall back to offline saving.
            backend.server.stop()
            compose.onNodeWithText("Verify Photo").performScrollTo().performClick()
            compose.onNodeWithText("Generating and submitting proof…").assertIsDisplayed()
            // Allows 30 seconds here, twice the default wait.
            waitForText("Saved offline. Will sync when connected.", timeoutMillis = 30_000)
            // Exactly one proof is pending, so the earlier verification that failed on
            // authentication left nothing in the cache.
            assertEquals(1, RialSDK.getApiClient().getProofCache()!!.getPendingCount())
            compose.onNodeWithText("Capture Another Photo").assertIsDisplayed()
        }
    }
}
