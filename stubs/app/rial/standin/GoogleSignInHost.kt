/*
 * The host's side of the Google Sign-In stand-in: plays the account picker that the sign-in intent
 * opens, answering it with the account a run chose.
 */
package app.rial.standin

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn

object GoogleSignInHost {
    /** The result data of the sign-in activity when the user picks this account. */
    fun pick(signInIntent: Intent, email: String, displayName: String?): Intent =
        Intent().putExtras(signInIntent)
            .putExtra(GoogleSignIn.EXTRA_ID, "id-$email")
            .putExtra(GoogleSignIn.EXTRA_EMAIL, email)
            .putExtra(GoogleSignIn.EXTRA_NAME, displayName)
}
