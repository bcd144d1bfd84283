// Stand-in for Firebase Authentication's credentials (com.google.firebase.auth AuthCredential,
// EmailAuthProvider, GoogleAuthProvider), not served here: what the in-memory account service in
// FirebaseAuth.kt signs in with.
package com.google.firebase.auth

import java.util.Base64

sealed class AuthCredential

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential()

internal class GoogleAuthCredential(val idToken: String?, val accessToken: String?) : AuthCredential()

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken, accessToken)
}

// The Google Sign-In stand-in's id token is "gsi." + base64url(email) + "." + base64url(display
// name, empty for none). Gives the email and display name, or null for any other token.
internal fun parseGoogleIdToken(token: String?): Pair<String, String?>? {
    val parts = token?.split('.') ?: return null
    if (parts.size != 3 || parts[0] != "gsi") return null
    return try {
        val decoder = Base64.getUrlDecoder()
        val email = String(decoder.decode(parts[1]), Charsets.UTF_8)
        val name = String(decoder.decode(parts[2]), Charsets.UTF_8)
        if (email.isEmpty()) null else email to name.ifEmpty { null }
    } catch (e: IllegalArgumentException) {
        null
    }
}
