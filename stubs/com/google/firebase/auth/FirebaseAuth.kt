// Stand-in for Firebase Authentication (com.google.firebase.auth), not served here: an in-memory
// account service, one per process. Every call's work runs on the main looper, and its Task is
// completed there.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Locale
import java.util.UUID

class FirebaseAuth private constructor() {

    // Accounts by lower-cased email, and by the lower-cased email of the Google account linked.
    private val byEmail = HashMap<String, FirebaseUser>()
    private val byGoogleEmail = HashMap<String, FirebaseUser>()

    // Unused password reset codes, each mapped to the lower-cased email it resets.
    private val resetCodes = HashMap<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = onMainLooper {
        val key = key(email)
        if (!EMAIL.matches(key)) {
            throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        checkPassword(password)
        if (key in byEmail) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."
            )
        }
        val user = FirebaseUser(newUid(), key, null)
        user.password = password
        byEmail[key] = user
        signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = onMainLooper {
        signInWithPassword(email, password)
    }

    fun signInAnonymously(): Task<AuthResult> = onMainLooper {
        signIn(FirebaseUser(newUid(), null, null))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = onMainLooper {
        when (credential) {
            is EmailAuthCredential -> signInWithPassword(credential.email, credential.password)
            is GoogleAuthCredential -> signInWithGoogle(credential)
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = onMainLooper {
        val key = key(email)
        if (key !in byEmail) throw noSuchUser()
        val code = UUID.randomUUID().toString().replace("-", "").take(20)
        resetCodes[code] = key
        mailCode(key, "password-reset", code)
        null
    }

    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> = onMainLooper {
        val key = resetCodes[code] ?: throw FirebaseAuthException(
            "ERROR_INVALID_ACTION_CODE", "The reset code is invalid or has already been used."
        )
        checkPassword(newPassword)
        resetCodes.remove(code)
        byEmail.getValue(key).password = newPassword
        null
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = onMainLooper {
        if (credential !is GoogleAuthCredential) {
            throw FirebaseAuthException("ERROR_UNSUPPORTED", "Only a Google credential can be linked here.")
        }
        val (googleEmail, googleName) = credential.identity()
        val holder = byGoogleEmail[googleEmail]
        if (holder != null && holder !== user) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already linked to another account."
            )
        }
        if (user.googleEmail != null) {
            throw FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "This account is already linked to Google.")
        }
        user.googleEmail = googleEmail
        byGoogleEmail[googleEmail] = user
        if (user.displayName == null) user.displayName = googleName
        AuthResult(user)
    }

    // For the Cloud Functions stand-in, which resets passwords on its own one-time codes.
    internal fun hasAccount(email: String): Boolean = key(email) in byEmail

    internal fun setPassword(email: String, newPassword: String) {
        checkPassword(newPassword)
        (byEmail[key(email)] ?: throw noSuchUser()).password = newPassword
    }

    private fun signInWithPassword(email: String, password: String): AuthResult {
        val user = byEmail[key(email)] ?: throw noSuchUser()
        if (user.password != password) {
            throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
        return signIn(user)
    }

    // Google's account reaches the account it is linked to; an email held by an account without
    // Google is a collision; otherwise a new account is made for it.
    private fun signInWithGoogle(credential: GoogleAuthCredential): AuthResult {
        val (googleEmail, googleName) = credential.identity()
        byGoogleEmail[googleEmail]?.let { return signIn(it) }
        if (googleEmail in byEmail) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                "An account already exists with the same email address but a different sign-in method."
            )
        }
        val user = FirebaseUser(newUid(), googleEmail, googleName)
        user.googleEmail = googleEmail
        byEmail[googleEmail] = user
        byGoogleEmail[googleEmail] = user
        return signIn(user)
    }

    private fun GoogleAuthCredential.identity(): Pair<String, String?> {
        val (email, name) = parseGoogleIdToken(idToken)
            ?: throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The Google id token is malformed.")
        return key(email) to name
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        return AuthResult(user)
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) {
            throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters.")
        }
    }

    private fun noSuchUser() =
        FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no account with this email address.")

    private fun key(email: String) = email.trim().lowercase(Locale.ROOT)

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

// Mail is not sent from here: each code that would be mailed is logged under this tag as
// "mail to=<email> kind=<password-reset|otp> code=<code>".
internal const val MAIL_LOG_TAG = "AuthStandIn"

internal fun mailCode(email: String, kind: String, code: String) {
    Log.i(MAIL_LOG_TAG, "mail to=$email kind=$kind code=$code")
}

// Runs work on the main looper and completes the returned Task with its result, or with the
// exception it throws.
internal fun <T> onMainLooper(work: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    Handler(Looper.getMainLooper()).post {
        try {
            source.setResult(work())
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}
