/*
 * Covers the sample app's account and settings features: email sign-up and sign-in, Google sign-in
 * from Settings and from OAuthExampleActivity, sign-out, dark mode and the logs tab.
 * answerGoogleSignIn clicks the Google button and delivers a chosen result to the activity's
 * recorded request. backgroundPixel renders the window into a bitmap so that a theme change can be
 * seen as a pixel change. The ID token test reads what the backend recorded, not only what the
 * screen shows.
 */
package app.rial.sample

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.rial.standin.GoogleSignInHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.util.Base64

@RunWith(RobolectricTestRunner::class)
class SampleAppTest {
    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun emailSignUpSignOutAndSignInWithTheSamePassword() {
        launchMain().use {
            // Pressing Sign In with empty fields must give the prompt instead of attempting a
            // sign-in.
            compose.onNodeWithText("Sign In").performClick()
            compose.onNodeWithText("Please enter your email and password").assertIsDisplayed()
            compose.signUp(email = "ada@example.com", password = "right-pass")
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Sign out").performClick()
            compose.waitForIdle()

            // The sign-in fields are found by their label text.
            compose.onNodeWithText("Email").performTextInput("ada@example.com")
            compose.onNodeWithText("Password").performTextInput("wrong-pass")
            compose.onNodeWithText("Sign In").performClick()
            compose.onNodeWithText("The password is invalid.").assertIsDisplayed()

            // Replaces the field's text; typing again would append to "wrong-pass".
            compose.onNodeWithText("Password").performTextReplacement("right-pass")
            compose.onNodeWithText("Sign In").performClick()
            // A visible Diagnostics tab shows that the sign-in succeeded.
            compose.onNodeWithText("Diagnostics").assertIsDisplayed()
        }
    }

    @Test
    fun googleSignInFromSettingsShowsTheAccountAndTracksItsIdToken() {
        launchMain().use { scenario ->
            compose.signUp()
            compose.onNodeWithText("Settings").performClick()
            answerGoogleSignIn(scenario) { GoogleSignInHost.pick(it, "grace@example.com", "Grace Hopper") }
            compose.onNodeWithText("Google account: grace@example.com").assertIsDisplayed()
            compose.onNodeWithText("Name: Grace Hopper").assertIsDisplayed()
            // Waits until the backend has received an ID token from the app.
            compose.waitUntil(5_000) { backend.server.signedInTokens().isNotEmpty() }
            val token = backend.server.signedInTokens().single()
            // Decodes the token's middle, dot-separated part from base64url as JSON, which is
            // where a JWT carries its claims.
            val payload = JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE)))
            assertEquals("grace@example.com", payload.getString("email"))
            // The token's audience must equal the app's default_web_client_id string resource.
            assertEquals(scenarioString(scenario, R.string.default_web_client_id), payload.getString("aud"))
        }
    }

    @Test
    fun cancelledGoogleSignInShowsTheError() {
        launchMain().use { scenario ->
            compose.signUp()
            compose.onNodeWithText("Settings").performClick()
            // A cancelled result with no data must show the failure and leave the Google button
            // available.
            answerGoogleSignIn(scenario, Activity.RESULT_CANCELED) { null }
            compose.onNodeWithText("Google sign-in failed").assertIsDisplayed()
            compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
        }
    }

    @Test
    fun signOutReturnsToTheSignInScreen() {
        launchMain().use {
            compose.signUp()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Sign out").performClick()
            compose.onNodeWithText("Sign in to continue").assertIsDisplayed()
        }
    }

    @Test
    fun darkModeChangesTheColoursAndSurvivesRecreation() {
        launchMain().use { scenario ->
            compose.signUp()
            compose.onNodeWithText("Settings").performClick()
            // Samples the background before the switch is toggled, so that a change in colour can
            // be detected.
            val light = backgroundPixel(scenario)
            compose.onNodeWithContentDescription("Dark mode").performScrollTo().performClick()
            compose.waitUntil(5_000) { backgroundPixel(scenario) != light }
            // Recreating the activity checks that the dark-mode switch stays on after the activity
            // is rebuilt.
            scenario.recreate()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithContentDescription("Dark mode").performScrollTo().assertIsOn()
        }
    }

    @Test
    fun logsTabShowsTheAppsLinesAndClearEmptiesIt() {
        launchMain().use {
            compose.signUp(email = "logged@example.com")
            compose.onNodeWithText("Logs").performClick()
            compose.onNodeWithText("Signed in as logged@example.com", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("No logs yet").assertIsDisplayed()
        }
    }

    @Test
    fun oauthExampleSignsInShowsTheAccountAndSignsOut() {
        // Starts OAuthExampleActivity directly, without signing up first.
        ActivityScenario.launch(OAuthExampleActivity::class.java).use { scenario ->
            answerGoogleSignIn(scenario) { GoogleSignInHost.pick(it, "alan@example.com", "Alan Turing") }
            compose.onNodeWithText("Email: alan@example.com").assertIsDisplayed()
            compose.onNodeWithText("Name: Alan Turing").assertIsDisplayed()
            compose.onNodeWithText("ID Token Available: Yes").assertIsDisplayed()
            compose.onNodeWithText("Sign Out").performClick()
            compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
        }
    }

    /** Clicks "Sign in with Google" and answers the account picker it opens. */
    private fun <A : Activity> answerGoogleSignIn(
        scenario: ActivityScenario<A>,
        resultCode: Int = Activity.RESULT_OK,
        data: (android.content.Intent) -> android.content.Intent?,
    ) {
        compose.onNodeWithText("Sign in with Google").performClick()
        // Lets the click's activity launch be recorded before the test reads it.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // Builds the result data from the started intent, so the answer can depend on the
            // request.
            shadowOf(activity).receiveResult(started.intent, resultCode, data(started.intent))
        }
        // Lets the screen recompose with the sign-in result before the caller's assertions.
        compose.waitForIdle()
    }

    private fun scenarioString(scenario: ActivityScenario<MainActivity>, id: Int): String {
        var text = ""
        // onActivity runs the block before it returns, so the text is set before it is returned.
        scenario.onActivity { text = it.getString(id) }
        return text
    }

    private fun backgroundPixel(scenario: ActivityScenario<MainActivity>): Int {
        var pixel = 0
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Reads the pixel 4 px in from the left and bottom edges; for an 800-px-high view that
            // is (4, 796).
            pixel = bitmap.getPixel(4, view.height - 4)
        }
        return pixel
    }
}
