/*
 * Implements the two Collection toArray contracts, exposed to Java as toArray and toArrayInto.
 * Both read the size once, then copy through the iterator, and cope with a count that changes
 * during the copy. When more elements arrive than the size promised, the array grows by about
 * half. When fewer arrive, the result is trimmed, or the caller's array gets a null after the last
 * element. Both functions use the same growth rule and return the shared empty array, or the
 * caller's array, for an empty collection.
 */
package app.util.collect

import java.util.Arrays

/**
 * Shared zero-length result for every empty case; having no slots, it cannot be altered by
 * callers.
 */
private val EMPTY: Array<kotlin.Any?> = arrayOfNulls<Any?>(0)

/**
 * Copies the elements of this collection into a new array. The array grows
 * while the iterator returns more elements than the reported size.
 */
@JvmName("toArray")
fun Collection<*>.toArray(): Array<Any?> {
    val size = this.size
    if (size == 0) return EMPTY
    val iterator = iterator()
    // A non-zero size with no elements means the collection shrank after size was read, so the
    // result is empty.
    if (!iterator.hasNext()) return EMPTY
    // Sized from the size read earlier; the loop below corrects the length if iteration yields a
    // different count.
    var result = arrayOfNulls<Any?>(size)
    var i: Int = 0
    while (true) {
        // The store comes before the bounds check, so i always equals the number of elements read
        // so far.
        result[i++] = iterator.next()
        // When the array is full, it grows only if the iterator has more; otherwise the full array
        // is the exact result.
        if (i >= result.size)
            if (iterator.hasNext()) {
                // Grows by about half: i = 10 gives (31 >>> 1) = 15. If that does not exceed i
                // because of overflow, Int.MAX_VALUE - 2 is used, and OutOfMemoryError is thrown
                // once i has reached it.
                val newSize = (i * 3 + 1).ushr(1).let { if (it > i) it else (Int.MAX_VALUE - 2).let { if (i >= it) throw OutOfMemoryError() else it } }
                result = Arrays.copyOf(result, newSize)
            } else
                return result
        else if (!iterator.hasNext())
            // Fewer elements than the reported size, so trim to the count actually read.
            return Arrays.copyOf(result, i)
    }
}

/**
 * Copies the elements of this collection into [array] when they fit, else into
 * a new array of the same component type. A given array that is larger than
 * needed gets a null after the last element.
 */
@JvmName("toArrayInto")
fun <T> Collection<T>.toArray(array: Array<T>?): Array<T> {
    // Throws before reading the collection, so a null array fails even when the collection is
    // empty.
    if (array == null) throw NullPointerException()
    val size = this.size
    when {
        // Size 0 short-cuts before any iterator is created.
        size == 0 -> {
            // An empty collection still marks the end of the given array with a null in slot 0.
            if (array.size > 0) array[0] = null as T
            return array
        }
        else -> {
            val iterator = iterator()
            if (!iterator.hasNext()) {
                if (array.size > 0) array[0] = null as T
                return array
            }
            // Reuse the caller's array when it holds size elements; otherwise reflection keeps the
            // same component type, so a String[] stays a String[].
            var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array::class.java.componentType, size) as Array<T>
            var i: Int = 0
            while (true) {
                result[i++] = iterator.next()
                if (i >= result.size)
                    if (iterator.hasNext()) {
                        // Same growth rule as the untyped function; Arrays.copyOf keeps the
                        // component type of result, so a grown copy stays a String[] when it
                        // started as one.
                        val newSize = (i * 3 + 1).ushr(1).let { if (it > i) it else (Int.MAX_VALUE - 2).let { if (i >= it) throw OutOfMemoryError() else it } }
                        result = Arrays.copyOf(result, newSize)
                    } else {
                        // Exactly full: either the caller's array or a grown copy, returned
                        // without trimming.
                        return result
                    }
                else if (!iterator.hasNext()) {
                    // result === array holds only when the caller's array was large enough and
                    // never replaced by a grown copy.
                    return if (result === array) {
                        // Reached only when i < array.size, so this slot exists and follows the
                        // last element.
                        array[i] = null as T // null terminate
                        array
                    } else {
                        // E.g. reported size 5 with a caller array of length 2: a new array of 5
                        // is made, and if only 3 elements arrive it is trimmed to length 3.
                        Arrays.copyOf(result, i)
                    }
                }
            }
        }
    }
}
