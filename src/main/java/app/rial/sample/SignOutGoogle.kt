package app.rial.sample

import com.google.firebase.auth.FirebaseAuth

/**
 * Sign out from all providers
 */
internal suspend fun signOutGoogle(
    onStateChange: (AuthState) -> Unit,
    activity: MainActivity
) {
    try {
        // Loading is emitted first so the UI reflects the pending sign-out.
        onStateChange(AuthState.Loading)

        // Sign out from OAuth manager
        activity.oauthManager.signOut()

        // Sign out from Firebase
        FirebaseAuth.getInstance().signOut()

        LogManager.i("OAuth", "🚪 Signed out successfully")
        // Reached only if both sign-outs succeed; an OAuth failure skips the Firebase sign-out.
        onStateChange(AuthState.Idle)

    } catch (e: Exception) {
        LogManager.e("OAuth", "❌ Sign-out failed: ${e.message}")
        onStateChange(AuthState.Error("Sign-out failed: ${e.message}"))
    }
}
