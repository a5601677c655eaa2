package app.rial.sample

import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Passes the sign-in activity result on to the activity.
 */
internal suspend fun signInResult(activity: MainActivity, result: ActivityResult) {
    // Null when the activity returned no intent, such as on cancel.
    val data: Intent? = result.data
    activity.handleSignInResult(data)
}
