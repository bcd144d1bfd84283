// Stand-in for Firebase Realtime Database (com.google.firebase.database), not served here: in-memory, in-process.
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * The data at one location at one moment. Stored nodes are never changed, so a snapshot stays as
 * it was when it was taken.
 */
class DataSnapshot internal constructor(
    /** The last path segment, or null for the root. */
    val key: String?,
    private val node: Any?
) {

    /**
     * String, Boolean, Long (whole numbers), Double, a List when the child keys are exactly
     * "0" to "n-1", otherwise a Map; null when there is no data.
     */
    val value: Any?
        get() = plain(node)

    /** The direct children, in key order (or in query order for a query's result). */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    val childrenCount: Long
        get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists(): Boolean = node != null

    /** The data at the "/"-separated [path] below this one; an empty snapshot when there is none. */
    fun child(path: String): DataSnapshot {
        val segments = splitPath(path)
        if (segments.isEmpty()) return this
        return DataSnapshot(segments.last(), nodeAt(node, segments))
    }

    fun hasChild(path: String): Boolean = child(path).exists()

    fun hasChildren(): Boolean = childrenCount > 0

    /**
     * The value as [valueType]: String, Boolean, Long, Int, Double, a Map, List or Any, or a class
     * with a no-argument constructor whose fields are set by name. Null when there is no data or
     * when the stored value does not fit the type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = convert(node, valueType) as T?
}

/** The node at [path] below [node], or null when any step is missing or not a map. */
internal fun nodeAt(node: Any?, path: List<String>): Any? {
    var current = node
    for (segment in path) {
        current = (current as? Map<*, *>)?.get(segment) ?: return null
    }
    return current
}

/** A stored node as callers see it: maps become HashMap, or ArrayList for keys "0" to "n-1". */
internal fun plain(node: Any?): Any? {
    if (node !is Map<*, *>) return node
    val isList = (0 until node.size).all { node.containsKey(it.toString()) }
    if (isList) return ArrayList((0 until node.size).map { plain(node[it.toString()]) })
    val map = HashMap<String, Any?>()
    for ((k, v) in node) map[k as String] = plain(v)
    return map
}

private fun convert(node: Any?, type: Class<*>): Any? {
    if (node == null) return null
    return when (type) {
        String::class.java -> node as? String
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> node as? Boolean
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> when (node) {
            is Long -> node
            is Double -> node.toLong()
            else -> null
        }
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> when (node) {
            is Long -> if (node >= Int.MIN_VALUE && node <= Int.MAX_VALUE) node.toInt() else null
            is Double -> node.toInt()
            else -> null
        }
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> when (node) {
            is Double -> node
            is Long -> node.toDouble()
            else -> null
        }
        else -> {
            val plainValue = plain(node)
            when {
                type.isInstance(plainValue) -> plainValue
                node is Map<*, *> -> toObject(node, type)
                else -> null
            }
        }
    }
}

/** Builds [type] with its no-argument constructor and sets each field named by a child key. */
private fun toObject(node: Map<*, *>, type: Class<*>): Any? {
    return try {
        val constructor = type.getDeclaredConstructor()
        constructor.isAccessible = true
        val result = constructor.newInstance()
        for ((k, v) in node) {
            val field = findField(type, k as String) ?: continue
            val fieldValue = convert(v, field.type) ?: continue
            field.isAccessible = true
            field.set(result, fieldValue)
        }
        result
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: RuntimeException) {
        null
    }
}

/** The instance field for [key], also as "isKey" (how Kotlin names a Boolean property "isKey"). */
private fun findField(type: Class<*>, key: String): Field? {
    val booleanName = "is" + key.replaceFirstChar { it.uppercaseChar() }
    var current: Class<*>? = type
    while (current != null && current != Any::class.java) {
        for (field in current.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            if (field.name == key || field.name == booleanName) return field
        }
        current = current.superclass
    }
    return null
}
