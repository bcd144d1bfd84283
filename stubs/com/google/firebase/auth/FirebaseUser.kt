// Stand-in for Firebase Authentication's user (com.google.firebase.auth.FirebaseUser), not served
// here: one account of the in-memory account service in FirebaseAuth.kt.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(val uid: String, val email: String?, displayName: String?) {

    var displayName: String? = displayName
        internal set

    internal var password: String? = null

    // The lower-cased email of the Google account linked to this account, if any.
    internal var googleEmail: String? = null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        FirebaseAuth.getInstance().link(this, credential)
}

class AuthResult internal constructor(val user: FirebaseUser?)
