// Stand-in for Firebase Realtime Database (com.google.firebase.database), not served here: in-memory, in-process.
package com.google.firebase.database

/**
 * A view of the children at a path: ordered by a child value, filtered to one value, and limited
 * to the last few. Each builder call returns a new query and leaves this one unchanged.
 */
open class Query internal constructor(
    internal val path: List<String>,
    internal val spec: QuerySpec
) {

    /** Orders the children by the value at [path] inside each child. */
    fun orderByChild(path: String): Query = Query(this.path, spec.copy(orderBy = splitPath(path)))

    /** Keeps only the children whose ordering value equals [value]. */
    fun equalTo(value: String?): Query = Query(path, spec.copy(hasEqualTo = true, equalTo = value))

    /** Keeps only the last [limit] children in the query's order. */
    fun limitToLast(limit: Int): Query = Query(path, spec.copy(limitToLast = limit))

    /**
     * Delivers the current data, then again after each write that changes what this query sees,
     * until [removeEventListener] is called with the same listener on the same path and query.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        MemoryStore.addValueListener(path, spec, listener)
        return listener
    }

    /** Delivers the current data once. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        MemoryStore.addSingleListener(path, spec, listener)
    }

    /** Detaches [listener] from this path and query. A listener that is not attached is ignored. */
    fun removeEventListener(listener: ValueEventListener) {
        MemoryStore.removeListener(path, spec, listener)
    }
}

/** What a query changes about the plain children of its path; the default changes nothing. */
internal data class QuerySpec(
    val orderBy: List<String>? = null,
    val hasEqualTo: Boolean = false,
    val equalTo: Any? = null,
    val limitToLast: Int? = null
)
