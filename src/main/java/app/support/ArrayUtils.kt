/*
 * Treats a slice of an Object array, starting at startIndex and length elements long, as a list:
 * it compares the slice element by element with another list, renders it as bracketed text, or
 * nulls a range of the array.
 */
package app.support

object ArrayUtils {
    @JvmStatic
    fun rangeEqualsList(array: Array<Any?>, startIndex: Int, length: Int, other: List<*>): Boolean {
        // Sizes must match first, then elements are compared with equals. For example, a slice at
        // offset 3 equals listOf(1, 2) only if array[3] == 1 and array[4] == 2.
        if (length == other.size) {
            for (index in 0 until length) {
                if (array[startIndex + index] != other[index]) {
                    return false
                }
            }
            return true
        }
        return false
    }

    @JvmStatic
    fun rangeToString(array: Array<Any?>, startIndex: Int, length: Int, thisCollection: Collection<*>): String {
        val builder = StringBuilder(length * 3 + 2)
        builder.append("[")
        for (index in 0 until length) {
            if (index > 0) {
                builder.append(", ")
            }
            val element = array[startIndex + index]
            // A reference to the collection itself is printed as a marker, so its toString does
            // not recurse into itself.
            if (element === thisCollection) {
                builder.append("(this Collection)")
            } else {
                builder.append(element)
            }
        }
        return builder.append("]").toString()
    }

    @JvmStatic
    fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
        for (index in fromIndex until toIndex) {
            array[index] = null
        }
    }
}
