/*
 * Runs the diagnostics tab's checks against the local backend and checks their outcomes.
 * runDiagnostics starts the run and waits for the summary line. assertCheck scrolls the lazy list
 * to a check's line before looking for its details, because items that are off screen are not
 * composed. One test expects all 17 checks to report a result; the other breaks the API key, then
 * points the app at a stopped backend and relaunches.
 */
package app.rial.sample

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTabTest {
    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    private fun runDiagnostics() {
        compose.onNodeWithText("Run Diagnostics").performClick()
        // Waits up to 60 seconds for the summary, because the run includes network checks.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("checks passed", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Scrolls the list to the check and asserts its line and details. */
    private fun assertCheck(line: String, details: String) {
        // The node with a scroll-to-index action is the check list; scrolling to the line composes
        // its item, so its details can be found.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(line))
        compose.onNodeWithText(details, substring = true).assertExists()
    }

    @Test
    fun runsEveryCheckWithAComputedResult() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        launchMain().use {
            compose.signUp("diagnostics@example.com")
            compose.onNodeWithText("Diagnostics").performClick()
            runDiagnostics()
            // The summary total is 17, which matches the 17 names listed below.
            compose.onNodeWithText("/17 checks passed", substring = true).assertExists()
            listOf(
                "App Version", "Camera Hardware", "Camera Permission", "Image Capture System", "Hardware Attestation",
                "DNS Resolution", "Backend Connectivity", "Internet Connection", "Network State", "DNS Servers", "SSL/TLS",
                "Proxy Settings", "Backend DNS Lookup", "Device Time", "Location Services", "Storage Access", "API Key Authentication",
            ).forEach { name ->
                compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(" $name", substring = true))
                // After each scroll, none of the composed items may still read "Not tested".
                compose.onAllNodesWithText("Not tested").assertCountEquals(0)
            }
            assertCheck("✓ App Version", "v1.0.0 (code: 1)")
            assertCheck("✓ Image Capture System", "Test image generated")
            assertCheck("✓ Backend Connectivity", "Connected (127.0.0.1), DB: connected")
            assertCheck("✓ Backend DNS Lookup", "127.0.0.1 → 127.0.0.1")
            // The shown key is cut to its first eight characters followed by "...".
            assertCheck("✓ API Key Authentication", "API key authenticated (${TEST_API_KEY.take(8)}...)")
        }
    }

    @Test
    fun reportsAShortApiKeyAndAStoppedBackend() {
        // "short" has 5 characters, below the 10 that the check requires.
        System.setProperty("rial.apiKey", "short")
        launchMain().use {
            compose.signUp("diagnostics-errors@example.com")
            compose.onNodeWithText("Diagnostics").performClick()
            runDiagnostics()
            assertCheck("✗ API Key Authentication", "API key too short (needs 10+ chars)")
        }
        // A base URL without a scheme takes https, and is refused as the backend has stopped
        System.setProperty("rial.baseUrl", backend.server.baseUrl().removePrefix("http://"))
        backend.server.stop()
        // No sign-up happens here, so the session from the first launch is expected to still be
        // signed in.
        launchMain().use {
            compose.onNodeWithText("Diagnostics").performClick()
            runDiagnostics()
            // The stopped server no longer accepts connections, so the check reports
            // ConnectException.
            assertCheck("✗ Backend Connectivity", "Cannot reach backend: ConnectException")
        }
    }
}
