/*
 * Stand-in for Firebase Auth, a sign-in service whose package is not served here. Only the members
 * the sample calls: email accounts kept for the run (sign-up, sign-in with the right password,
 * sign-out), answered through real play-services-tasks Tasks.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class FirebaseAuth private constructor() {
    private val passwordHashes = mutableMapOf<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val address = email.trim().lowercase()
        return when {
            !EMAIL.matches(address) -> Tasks.forException(FirebaseAuthException("The email address is badly formatted."))
            password.length < 6 -> Tasks.forException(FirebaseAuthException("The password must be at least 6 characters long."))
            address in passwordHashes -> Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
            else -> {
                passwordHashes[address] = hash(address, password)
                Tasks.forResult(signIn(address))
            }
        }
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val address = email.trim().lowercase()
        return when (passwordHashes[address]) {
            null -> Tasks.forException(FirebaseAuthException("There is no user record corresponding to this email."))
            hash(address, password) -> Tasks.forResult(signIn(address))
            else -> Tasks.forException(FirebaseAuthException("The password is invalid."))
        }
    }

    fun signOut() {
        currentUser = null
    }

    /**
     * The uid comes from a hash of the email, so an address always gets the same uid, whereas
     * Firebase assigns its own.
     */
    private fun signIn(email: String) = AuthResult(FirebaseUser("uid-" + hash("uid", email).take(16), email).also { currentUser = it })

    private fun hash(salt: String, text: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$text".toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val user: FirebaseUser?)

/**
 * A plain Exception with only a message, unlike the real one, which is a FirebaseException with an
 * error code and has subclasses for each kind of failure.
 */
class FirebaseAuthException(message: String) : Exception(message)
