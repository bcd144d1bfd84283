// Stand-in for Firebase Authentication's exceptions (com.google.firebase.auth), not served here:
// the failures of the in-memory account service in FirebaseAuth.kt.
package com.google.firebase.auth

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
