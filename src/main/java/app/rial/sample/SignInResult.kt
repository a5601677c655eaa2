package app.rial.sample

import androidx.activity.result.ActivityResult

/**
 * Passes the sign-in activity result on to the activity.
 */
internal suspend fun signInResult(activity: MainActivity, result: ActivityResult) {
    // result.data is null when the activity returned no intent, such as on cancel.
    activity.handleSignInResult(result.data)
}
