// Stand-in for Firebase Realtime Database (com.google.firebase.database), not served here: in-memory, in-process.
package com.google.firebase.database

/** Why a read failed. The in-memory database never fails, so nothing here creates one. */
class DatabaseError(val message: String)
