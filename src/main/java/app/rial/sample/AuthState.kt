/*
 * Models sign-in as four states: idle, loading, success with profile fields and optional token, or
 * error.
 */
package app.rial.sample

/**
 * Authentication state
 */
sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    data class Success(
        val email: String,
        val name: String,
        val photoUrl: String?,
        val idToken: String?
    ) : AuthState()
    data class Error(val message: String) : AuthState()
}
