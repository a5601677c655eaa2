/*
 * Shared helpers for the sample app's Robolectric tests. A JUnit rule runs a local BackendServer
 * around each test and resets sign-in state. A launcher optionally turns a claim token into a
 * deep-link intent. A sign-up helper drives the sign-in screen. Apply the rule before calling
 * launchMain, so the properties are already set when the activity starts.
 */
package app.rial.sample

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.rial.standin.BackendServer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource

const val TEST_API_KEY = "test-api-key-0001"

/** Starts the backend stand-in and points the app's settings at it; signs everything out. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        server = BackendServer(listOf(TEST_API_KEY))
        val url = server.start()
        System.setProperty("rial.baseUrl", url)
        System.setProperty("rial.claimApiUrl", url)
        System.setProperty("rial.apiKey", TEST_API_KEY)
        // Both Firebase and Google sign-in are signed out, so no test starts with an account left
        // over from an earlier one.
        FirebaseAuth.getInstance().signOut()
        GoogleSignIn.getClient(ApplicationProvider.getApplicationContext(), com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        LogManager.clear()
    }

    override fun after() {
        server.stop()
        // Clearing the properties keeps a later test from reaching this stopped server.
        listOf("rial.baseUrl", "rial.claimApiUrl", "rial.apiKey").forEach(System::clearProperty)
    }
}

fun launchMain(claimToken: String? = null): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    claimToken?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://claims.rial.example/capture/$it")) }
    return ActivityScenario.launch(intent)
}

/** Signs up through the sign-in screen (the account is made for the run). */
fun ComposeTestRule.signUp(email: String = "user${System.nanoTime()}@example.com", password: String = "secret-pass") {
    // It switches to sign-up mode first. The default email includes nanoTime, so each call creates
    // a fresh account.
    onNodeWithText("Don't have an account? Sign Up").performClick()
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign Up").performClick()
    waitForIdle()
}
