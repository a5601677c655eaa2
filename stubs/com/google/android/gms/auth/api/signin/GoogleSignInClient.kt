/* Stand-in for Google Sign-In's client (see GoogleSignIn.kt). */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(
    private val context: Context,
    private val options: GoogleSignInOptions,
) {
    /** The intent of the account picker; the host answers it with the chosen account. */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .setPackage(context.packageName)
            .putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.serverClientId)

    /** Signs the last account in again without UI, with a fresh ID token when one was asked for. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        val last = GoogleSignIn.lastAccount
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)))
        val clientId = options.serverClientId ?: last.idToken?.let { clientIdOf(it) }
        val idToken = clientId?.let { GoogleSignIn.mintIdToken(it, last.id, last.email ?: "", last.displayName) }
        return Tasks.forResult(GoogleSignInAccount(last.id, last.email, last.displayName, idToken, last.photoUrl))
    }

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }

    fun revokeAccess(): Task<Void?> = signOut()

    private fun clientIdOf(idToken: String): String? = runCatching {
        val payload = idToken.split('.')[1]
        org.json.JSONObject(String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE))).getString("aud")
    }.getOrNull()
}
