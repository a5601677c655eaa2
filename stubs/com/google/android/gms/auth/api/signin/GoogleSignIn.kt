/*
 * Stand-in for Google Sign-In (play-services-auth), a sign-in service whose package needs Google Play
 * services on the device. Only the members the SDK calls. The sign-in intent is answered by the host's
 * part of a run (GoogleSignInHost), which picks the account; the account's ID token is minted here for
 * the client id the options asked it for. Tasks are real play-services-tasks Tasks.
 */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal const val EXTRA_CLIENT_ID = "server_client_id"
    internal const val EXTRA_ID = "account_id"
    internal const val EXTRA_EMAIL = "account_email"
    internal const val EXTRA_NAME = "account_name"

    /** The account signed in last in this process, as Play services keeps it per device. */
    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    /** Reads the sign-in activity's result: the chosen account, or a cancel (no data or no account). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        val id = data.getStringExtra(EXTRA_ID) ?: email
        val name = data.getStringExtra(EXTRA_NAME)
        val idToken = data.getStringExtra(EXTRA_CLIENT_ID)?.let { mintIdToken(it, id, email, name) }
        return Tasks.forResult(GoogleSignInAccount(id, email, name, idToken).also { lastAccount = it })
    }

    /** An unsigned JWT-shaped ID token naming the client it was issued for. */
    internal fun mintIdToken(clientId: String, id: String, email: String, name: String?): String {
        fun part(json: JSONObject) = Base64.encodeToString(
            json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
        val payload = JSONObject()
            .put("aud", clientId).put("sub", id).put("email", email).put("name", name ?: "")
            .put("iat", System.currentTimeMillis() / 1000)
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + "."
    }
}

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
    const val SIGN_IN_REQUIRED = CommonStatusCodes.SIGN_IN_REQUIRED
}
