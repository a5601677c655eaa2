/*
 * Checks that MainActivity starts on the sign-in screen and that, once signUp completes, the
 * capture tab is shown. The test then opens the Diagnostics, Settings and Logs tabs in turn,
 * checking one control on each that proves the tab's content has rendered.
 */
package app.rial.sample

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val backend = BackendRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsOnSignInAndShowsTheFourTabsOnceSignedIn() {
        // Only the capture tab is checked without a click, because it is the tab shown first after
        // signing in.
        launchMain().use {
            compose.onNodeWithText("Sign in to continue").assertIsDisplayed()
            compose.signUp()
            compose.onNodeWithText("Authenticated capture").assertIsDisplayed()
            compose.onNodeWithText("Diagnostics").performClick()
            compose.onNodeWithText("Run Diagnostics").assertIsDisplayed()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
            compose.onNodeWithText("Logs").performClick()
            compose.onNodeWithText("Clear").assertIsDisplayed()
        }
    }
}
