/*
 * Tests OAuthManager sign-in, token access, sign-out and revocation. GoogleSignInHost answers the
 * intent from getSignInIntent with a chosen account, and handleSignInResult turns that answer into
 * an AuthResult. getAccessToken, signOut and revokeAccess are called through onMain, which runs
 * them on the main dispatcher while idling the main looper.
 */
package app.rial.sdk.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.rial.sdk.onMain
import app.rial.standin.GoogleSignInHost
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OAuthManagerTest {
    private val manager = OAuthManager(ApplicationProvider.getApplicationContext<Context>(), "rial-client.apps.example")
        .apply { initialize() }

    private fun signIn() = runBlocking {
        manager.handleSignInResult(GoogleSignInHost.pick(manager.getSignInIntent(), "ann@example.com", "Ann Lee"))
    }

    @Test
    fun signInGivesTheAccountAndItsTokens() {
        val result = signIn() as AuthResult.Success
        assertEquals("ann@example.com", result.email)
        assertEquals("Ann Lee", result.displayName)
        assertNotNull(result.idToken)
        assertTrue(manager.isSignedIn())
        assertEquals("ann@example.com", manager.getUserEmail())
        assertEquals(result.idToken, manager.getIdToken())
        assertNotNull(onMain { manager.getAccessToken() })
    }

    @Test
    fun aCancelIsAnErrorAndSignOutOrRevokeClearsTheAccount() {
        // A null result gives an Error with the SIGN_IN_CANCELLED code.
        val cancelled = runBlocking { manager.handleSignInResult(null) }
        assertEquals(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, (cancelled as AuthResult.Error).code)

        // Each way of leaving is checked from a fresh sign-in, and each must clear the account,
        // the ID token and the access token.
        listOf(OAuthManager::signOut, OAuthManager::revokeAccess).forEach { leave ->
            signIn()
            onMain { leave(manager) }
            assertFalse(manager.isSignedIn())
            assertNull(manager.getIdToken())
            assertNull(onMain { manager.getAccessToken() })
        }
    }
}
