// Stand-in for Firebase Realtime Database (com.google.firebase.database), not served here: in-memory, in-process.
package com.google.firebase.database

/** Entry point. Every instance reads and writes the one in-memory tree of this process. */
class FirebaseDatabase private constructor() {

    /** The root of the tree. */
    fun getReference(): DatabaseReference = DatabaseReference(emptyList())

    /** A location given by a "/"-separated path; empty segments are dropped, so "" is the root. */
    fun getReference(path: String): DatabaseReference = DatabaseReference(splitPath(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
