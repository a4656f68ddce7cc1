/*
 * Wraps one value, null included, in an immutable single-element list from
 * Collections.singletonList.
 */
package app.support

import java.util.Collections

object ListUtils {
    @JvmStatic
    fun singletonListOf(value: Any?): List<Any?> {
        return Collections.singletonList(value)
    }
}
