/*
 * Wraps an array of enum entries in an EnumEntriesImpl, reachable through a static call.
 */
package app.support

import enums.EnumEntriesImpl

object EnumEntriesUtils {
    @JvmStatic
    fun enumEntries(entries: Array<Enum<*>>): EnumEntriesImpl {
        return EnumEntriesImpl(entries)
    }
}
