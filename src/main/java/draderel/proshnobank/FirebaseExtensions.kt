package draderel.proshnobank

import com.google.firebase.database.DataSnapshot

/**
 * DataSnapshot এর ভ্যালু নিরাপদভাবে Int তে এক্সট্রাক্ট করার এক্সটেনশন।
 * Long, Double বা String আকারে আসা ভ্যালুর ক্র্যাশ রোধ করে।
 */
fun DataSnapshot.getSafeInt(default: Int = 0): Int {
    // Realtime Database returns whole numbers as Long. Long.toInt wraps values beyond the Int
    // range, and Double truncates, so 3.9 becomes 3.
    return try {
        val value = this.value
        // Only whole-number text parses, so "3.5" gives the default. A missing node (null) also
        // gives the default.
        when (value) {
            is Long -> value.toInt()
            is Int -> value
            is Double -> value.toInt()
            is String -> value.toIntOrNull() ?: default
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}

/**
 * DataSnapshot এর ভ্যালু নিরাপদভাবে Long (যেমন: Timestamp বা Millis) তে এক্সট্রাক্ট করার এক্সটেনশন।
 * Long এর জায়গায় অন্য টাইপ এলে ক্র্যাশ রোধ করে।
 */
fun DataSnapshot.getSafeLong(default: Long = 0L): Long {
    return try {
        val value = this.value
        // Double.toLong truncates toward zero, and NaN becomes 0 rather than the default.
        when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is String -> value.toLongOrNull() ?: default
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}

/**
 * DataSnapshot এর ভ্যালু নিরাপদভাবে Double এ এক্সট্রাক্ট করার এক্সটেনশন।
 */
fun DataSnapshot.getSafeDouble(default: Double = 0.0): Double {
    return try {
        val value = this.value
        when (value) {
            is Double -> value
            is Float -> value.toDouble()
            is Long -> value.toDouble()
            is Int -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: default
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}

/**
 * DataSnapshot এর ভ্যালু নিরাপদভাবে String এ এক্সট্রাক্ট করার এক্সটেনশন।
 * String এর জায়গায় Map বা ArrayList এলে crash রোধ করে।
 */
fun DataSnapshot.getSafeString(default: String = ""): String {
    return try {
        // Maps and lists are not rejected; they come back as their toString text. Only a null
        // value gives the default.
        this.value?.toString() ?: default
    } catch (e: Exception) {
        default
    }
}

/**
 * DataSnapshot এর ভ্যালু নিরাপদভাবে Boolean এ রূপান্তর করার এক্সটেনশন।
 */
fun DataSnapshot.getSafeBoolean(default: Boolean = false): Boolean {
    return try {
        val value = this.value
        // For text, only "true" (any case) is true and other text is false, not the default. A
        // Double falls to the default.
        when (value) {
            is Boolean -> value
            is String -> value.toBoolean()
            is Long -> value != 0L
            is Int -> value != 0
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}
