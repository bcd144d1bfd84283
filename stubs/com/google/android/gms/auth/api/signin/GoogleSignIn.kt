// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), not served here. The sign-in
// Intent (action "com.google.android.gms.auth.GOOGLE_SIGN_IN") is answered by the host, Google Play
// services on a phone or a test here, with a result Intent whose String extras "email" and
// "displayName" name the chosen account. The account's id token carries that email and name for the
// Firebase Authentication stand-in: "gsi." + base64url(email) + "." + base64url(name, "" for none).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.Base64

object GoogleSignIn {

    private var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient()

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    // Already complete when returned, as callers read its result at once.
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED, "Google sign-in gave no result")))
        }
        val email = data.getStringExtra("email")
        if (email.isNullOrEmpty()) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No Google account was chosen")))
        }
        val name = data.getStringExtra("displayName")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = "gsi." + encoder.encodeToString(email.toByteArray()) + "." +
            encoder.encodeToString((name ?: "").toByteArray())
        val account = GoogleSignInAccount(email, name?.ifEmpty { null }, idToken)
        lastAccount = account
        return Tasks.forResult(account)
    }

    internal fun forget() {
        lastAccount = null
    }
}

class GoogleSignInClient internal constructor() {

    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun signOut(): Task<Void> {
        val source = TaskCompletionSource<Void>()
        Handler(Looper.getMainLooper()).post {
            GoogleSignIn.forget()
            source.setResult(null)
        }
        return source.task
    }
}

class GoogleSignInAccount internal constructor(val email: String?, val displayName: String?, val idToken: String?)

// Options are accepted and ignored: every account carries its email and id token.
class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String): Builder = this
        fun requestEmail(): Builder = this
        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
