// Stand-in for Firebase Realtime Database (com.google.firebase.database), not served here: in-memory, in-process.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/** A location in the tree. It holds only the path, so two references to one path are interchangeable. */
class DatabaseReference internal constructor(path: List<String>) : Query(path, QuerySpec()) {

    /** The last path segment, or null for the root. */
    val key: String?
        get() = path.lastOrNull()

    /** The location at [path] below this one; "" gives this location again. */
    fun child(path: String): DatabaseReference = DatabaseReference(this.path + splitPath(path))

    /**
     * Replaces the data here. Null deletes it. The write is applied before this returns, and the
     * task returned is already successful; its listeners still run later on the main thread.
     */
    fun setValue(value: Any?): Task<Void> {
        MemoryStore.write(path, value)
        val source = TaskCompletionSource<Void>()
        source.setResult(null)
        return source.task
    }

    /** Replaces each child named in [update] ("/"-separated paths below here), keeping the others. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        for ((childPath, value) in update) child(childPath).setValue(value)
        val source = TaskCompletionSource<Void>()
        source.setResult(null)
        return source.task
    }

    /** Deletes the data here and below. */
    fun removeValue(): Task<Void> = setValue(null)
}
