package app.rial.sdk.auth

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * Result of an authentication operation.
 */
sealed class AuthResult {
    /**
     * Authentication successful.
     *
     * @property account The signed-in Google account
     * @property idToken The ID token for server-side verification (may be null if not requested)
     * @property email User's email address
     * @property displayName User's display name
     * @property photoUrl URL to user's profile photo
     */
    data class Success(
        val account: GoogleSignInAccount,
        val idToken: String?,
        val email: String?,
        val displayName: String?,
        val photoUrl: String?
    ) : AuthResult()

    /**
     * Authentication failed.
     *
     * @property code Error code from GoogleSignIn status
     * @property message Human-readable error message
     */
    data class Error(
        val code: Int,
        val message: String
    ) : AuthResult()
}
