package app.rial.sdk.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Extension to await Task without external dependency
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    // A failed Task resumes with its exception, so await() rethrows it in the calling coroutine.
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the waiting coroutine, so the caller sees a CancellationException
    // rather than a result.
    addOnCanceledListener { cont.cancel() }
}

/**
 * Manages Google OAuth authentication for Rial.app.
 *
 * Example flow:
 * 1. Initialize with your server's OAuth client ID
 * 2. Call getSignInIntent() and launch it from an Activity
 * 3. Handle the result in onActivityResult() call handleSignInResult()
 * 4. Use getIdToken() to authenticate with your Rial.app API
 *
 * @param context Application context for Google Sign-In client
 * @param serverClientId Your OAuth 2.0 client ID
 */
class OAuthManager(
    private val context: Context,
    private val serverClientId: String
) {
    companion object {
        // Standard OAuth scopes for Rial.app
        const val SCOPE_USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email"
        const val SCOPE_USERINFO_PROFILE = "https://www.googleapis.com/auth/userinfo.profile"

        // Further scopes callers may pass to initialize()
        const val SCOPE_CLOUD_PLATFORM = "https://www.googleapis.com/auth/cloud-platform"
        const val SCOPE_RIAL_API = "https://www.googleapis.com/auth/rial.api"
    }

    private var googleSignInClient: GoogleSignInClient? = null
    private var currentAccount: GoogleSignInAccount? = null

    /**
     * Initialize the OAuth manager with required scopes.
     *
     * @param scopes Additional OAuth scopes to request (default: email, profile)
     */
    fun initialize(scopes: List<String> = listOf(SCOPE_USERINFO_EMAIL, SCOPE_USERINFO_PROFILE)) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestIdToken(serverClientId)
            .apply {
                scopes.forEach { scope ->
                    requestScopes(Scope(scope))
                }
            }
            .build()

        // Calling initialize() again replaces the client and rereads the last signed-in account.
        googleSignInClient = GoogleSignIn.getClient(context, gso)

        // Check if user is already signed in
        currentAccount = GoogleSignIn.getLastSignedInAccount(context)
    }

    /**
     * Get the sign-in intent to launch the Google Sign-In flow.
     *
     * Launch this intent using startActivityForResult or Activity Result API:
     * ```
     * val signInIntent = oauthManager.getSignInIntent()
     * resultLauncher.launch(signInIntent)
     * ```
     */
    fun getSignInIntent(): Intent {
        // initialize() must run first, since the client is only created there.
        return googleSignInClient?.signInIntent
            ?: throw IllegalStateException("OAuthManager not initialized. Call initialize() first.")
    }

    /**
     * Handle the result from the sign-in intent.
     *
     * @param data Intent data from onActivityResult or ActivityResultCallback
     * @return AuthResult indicating success or failure; other exceptions are rethrown
     */
    suspend fun handleSignInResult(data: Intent?): AuthResult = suspendCancellableCoroutine { cont ->
        try {
            // getResult(ApiException::class.java) rethrows the Task's ApiException, so the status
            // code reaches the catch below. Any other failure is handled by the generic catch.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)

            // The cache is set before resuming, so getIdToken() already sees this account when the
            // caller continues.
            currentAccount = account

            cont.resume(
                AuthResult.Success(
                    account = account!!,
                    idToken = account.idToken,
                    email = account.email,
                    displayName = account.displayName,
                    photoUrl = account.photoUrl?.toString()
                )
            )
        } catch (e: ApiException) {
            // A sign-in failure is returned as a value carrying the status code, not thrown.
            cont.resume(
                AuthResult.Error(
                    code = e.statusCode,
                    message = "Sign-in failed: ${e.message}"
                )
            )
        } catch (e: Exception) {
            // Anything other than ApiException propagates to the caller of handleSignInResult.
            cont.resumeWithException(e)
        }
    }

    /**
     * Get a token for API calls via silent sign-in.
     *
     * Returns the ID token of the silently signed-in account.
     *
     * @param scope OAuth scope (default: cloud-platform); not used by the lookup
     * @return Token, or null if not signed in or token unavailable
     */
    suspend fun getAccessToken(scope: String = SCOPE_CLOUD_PLATFORM): String? {
        // Without a cached or last signed-in account, this returns null and no silent sign-in is
        // attempted.
        val account = currentAccount ?: GoogleSignIn.getLastSignedInAccount(context)
            ?: return null

        // Any failure of the silent sign-in yields null instead of throwing.
        return try {
            // Use silent sign-in to get fresh tokens
            val client = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN)
            client.silentSignIn().await().idToken
        } catch (e: Exception) {
            // Token unavailable
            null
        }
    }

    /**
     * Get the ID token for server-side verification.
     *
     * Note: This will return the cached token from the last sign-in.
     */
    fun getIdToken(): String? {
        // Unlike getCurrentAccount(), there is no fallback here. This is null until initialize()
        // or handleSignInResult() sets the cache.
        return currentAccount?.idToken
    }

    /**
     * Get the currently signed-in account, if any.
     */
    fun getCurrentAccount(): GoogleSignInAccount? {
        // The fallback runs on every call, so isSignedIn() can be true even if initialize() was
        // never called.
        return currentAccount ?: GoogleSignIn.getLastSignedInAccount(context)
    }

    /**
     * Check if a user is currently signed in.
     */
    fun isSignedIn(): Boolean {
        return getCurrentAccount() != null
    }

    /**
     * Get the user's email address.
     */
    fun getUserEmail(): String? {
        return getCurrentAccount()?.email
    }

    /**
     * Get the user's display name.
     */
    fun getUserDisplayName(): String? {
        return getCurrentAccount()?.displayName
    }

    /**
     * Sign out the current user.
     */
    suspend fun signOut() {
        // If initialize() was never called, no sign-out request is sent, but the cache is still
        // cleared.
        googleSignInClient?.signOut()?.await()
        currentAccount = null
    }

    /**
     * Revoke access and disconnect the account.
     *
     * This revokes all OAuth grants, requiring the user to re-authorize.
     */
    suspend fun revokeAccess() {
        // If initialize() was never called, no revoke request is sent, but the cache is still
        // cleared.
        googleSignInClient?.revokeAccess()?.await()
        currentAccount = null
    }
}
