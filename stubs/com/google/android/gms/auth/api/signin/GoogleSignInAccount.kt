/* Stand-in for Google Sign-In's account (see GoogleSignIn.kt). */
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount(
    val id: String,
    val email: String?,
    val displayName: String?,
    val idToken: String?,
    val photoUrl: Uri? = null,
)
