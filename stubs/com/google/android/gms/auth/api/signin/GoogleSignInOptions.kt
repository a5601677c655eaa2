/* Stand-in for Google Sign-In's options (see GoogleSignIn.kt): what the client asks for. */
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(
    val serverClientId: String?,
    val scopes: Set<Scope>,
) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private val scopes = options.scopes.toMutableSet()

        fun requestEmail() = apply { scopes += Scope("email") }
        fun requestProfile() = apply { scopes += Scope("profile") }
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(serverClientId, scopes.toSet())
    }

    companion object {
        /**
         * Asks only for an openid scope here, unlike the real DEFAULT_SIGN_IN, which asks for the
         * user ID and basic profile.
         */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, setOf(Scope("openid")))
    }
}
