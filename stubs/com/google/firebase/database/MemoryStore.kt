// Stand-in for Firebase Realtime Database (com.google.firebase.database), not served here: in-memory, in-process.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Modifier
import java.util.TreeMap

/**
 * The one data tree of this process and the value listeners attached to it.
 *
 * A stored node is a String, Boolean, Long, Double, or a non-empty TreeMap from child key to node
 * in [KeyOrder]; no data is null. A stored node is never changed: a write builds new maps along
 * its path, so snapshots can hold nodes without copying them. All access holds [lock].
 */
internal object MemoryStore {
    private val lock = Any()
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private var process: Any? = null

    private class Registration(
        val path: List<String>,
        val spec: QuerySpec,
        val listener: ValueEventListener,
        var seen: Any?
    ) {
        @Volatile
        var active = true
    }

    fun write(path: List<String>, value: Any?) {
        val node = normalize(value)
        synchronized(lock) {
            root = put(root, path, 0, node)
            for (registration in registrations()) {
                if (!isPrefix(registration.path, path) && !isPrefix(path, registration.path)) continue
                val now = view(nodeAt(root, registration.path), registration.spec)
                if (now == registration.seen) continue
                registration.seen = now
                deliver(registration, registration.listener, registration.path, now)
            }
        }
    }

    fun addValueListener(path: List<String>, spec: QuerySpec, listener: ValueEventListener) {
        synchronized(lock) {
            val registration = Registration(path, spec, listener, view(nodeAt(root, path), spec))
            registrations().add(registration)
            deliver(registration, listener, path, registration.seen)
        }
    }

    fun addSingleListener(path: List<String>, spec: QuerySpec, listener: ValueEventListener) {
        synchronized(lock) {
            deliver(null, listener, path, view(nodeAt(root, path), spec))
        }
    }

    fun removeListener(path: List<String>, spec: QuerySpec, listener: ValueEventListener) {
        synchronized(lock) {
            val iterator = registrations.iterator()
            while (iterator.hasNext()) {
                val registration = iterator.next()
                if (registration.path == path && registration.spec == spec && registration.listener == listener) {
                    registration.active = false
                    iterator.remove()
                }
            }
        }
    }

    /**
     * The listeners of the running app process. Listeners end with their process, the data does
     * not: Robolectric starts the app anew (a new Application) for each test.
     */
    private fun registrations(): MutableList<Registration> {
        val application = android.app.ActivityThread.currentApplication()
        if (application !== process) {
            process = application
            registrations.forEach { it.active = false }
            registrations.clear()
        }
        return registrations
    }

    /** Posts the callback; a value listener removed before it runs is not called. */
    private fun deliver(registration: Registration?, listener: ValueEventListener, path: List<String>, node: Any?) {
        val snapshot = DataSnapshot(path.lastOrNull(), node)
        Handler(Looper.getMainLooper()).post {
            if (registration == null || registration.active) listener.onDataChange(snapshot)
        }
    }

    private fun isPrefix(prefix: List<String>, path: List<String>): Boolean =
        prefix.size <= path.size && prefix == path.subList(0, prefix.size)

    /** [node] with [value] placed at path[index..]; maps left empty are dropped. */
    private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
        if (index == path.size) return value
        val map = TreeMap<String, Any>(KeyOrder)
        if (node is Map<*, *>) {
            for ((k, v) in node) map[k as String] = v as Any
        }
        val child = put(map[path[index]], path, index + 1, value)
        if (child == null) map.remove(path[index]) else map[path[index]] = child
        return if (map.isEmpty()) null else map
    }

    /** The children of [node] that [spec] keeps, in its order; null when none are left. */
    private fun view(node: Any?, spec: QuerySpec): Any? {
        if (spec == QuerySpec() || node !is Map<*, *>) return node
        val orderBy = spec.orderBy
        fun orderValue(entry: Map.Entry<*, *>): Any? =
            if (orderBy == null) entry.key else nodeAt(entry.value, orderBy)

        var entries: List<Map.Entry<*, *>> = node.entries.toList()
        if (orderBy != null) {
            entries = entries.sortedWith { a, b ->
                val byValue = compareOrder(orderValue(a), orderValue(b))
                if (byValue != 0) byValue else KeyOrder.compare(a.key as String, b.key as String)
            }
        }
        if (spec.hasEqualTo) entries = entries.filter { compareOrder(orderValue(it), spec.equalTo) == 0 }
        val limit = spec.limitToLast
        if (limit != null) entries = entries.takeLast(limit)
        if (entries.isEmpty()) return null
        val result = LinkedHashMap<String, Any?>()
        for (entry in entries) result[entry.key as String] = entry.value
        return result
    }

    /** Firebase value order: null, false, true, numbers, strings, then maps (all equal). */
    private fun compareOrder(a: Any?, b: Any?): Int {
        val byRank = rank(a).compareTo(rank(b))
        if (byRank != 0) return byRank
        return when {
            a is Long && b is Long -> a.compareTo(b)
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }

    private fun rank(value: Any?): Int = when (value) {
        null -> 0
        false -> 1
        true -> 2
        is Number -> 3
        is String -> 4
        else -> 5
    }

    /** [value] as a stored node: whole numbers become Long, objects become maps of their getters. */
    private fun normalize(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Number -> {
            val number = value.toDouble()
            val whole = number % 1.0 == 0.0 && number >= Long.MIN_VALUE.toDouble() && number <= Long.MAX_VALUE.toDouble()
            if (whole) number.toLong() else number
        }
        is Map<*, *> -> mapNode(value.entries.map { it.key.toString() to it.value })
        is List<*> -> mapNode(value.mapIndexed { i, v -> i.toString() to v })
        is Enum<*> -> value.name
        else -> mapNode(getterValues(value))
    }

    private fun mapNode(entries: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(KeyOrder)
        for ((k, v) in entries) {
            val node = normalize(v)
            if (node != null) map[k] = node
        }
        return if (map.isEmpty()) null else map
    }

    /** Public getX() and isX() of [value], keyed "x", as Firebase writes a plain object. */
    private fun getterValues(value: Any): List<Pair<String, Any?>> {
        val result = mutableListOf<Pair<String, Any?>>()
        for (method in value.javaClass.methods) {
            if (Modifier.isStatic(method.modifiers) || method.parameterCount != 0 || method.isBridge) continue
            val isBoolean = method.returnType == Boolean::class.javaPrimitiveType ||
                method.returnType == Boolean::class.javaObjectType
            val name = method.name
            val property = when {
                name == "getClass" -> continue
                name.length > 3 && name.startsWith("get") -> name.substring(3)
                name.length > 2 && name.startsWith("is") && isBoolean -> name.substring(2)
                else -> continue
            }
            try {
                method.isAccessible = true
            } catch (e: RuntimeException) {
                // A public method of a public class needs no access change.
            }
            result.add(property.replaceFirstChar { it.lowercaseChar() } to method.invoke(value))
        }
        return result
    }
}

/** Firebase key order: keys that are 32-bit integers first, by value, then the rest as strings. */
internal object KeyOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val x = asInt(a)
        val y = asInt(b)
        return when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    private fun asInt(key: String): Int? = key.toIntOrNull()?.takeIf { it.toString() == key }
}
