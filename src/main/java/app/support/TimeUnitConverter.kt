/*
 * Converts a count between DurationUnits with TimeUnit.convert, which truncates and saturates at
 * the Long limits; for example, 1500 milliseconds converted to seconds gives 1.
 */
package app.support

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

object TimeUnitConverter {
    @JvmStatic
    fun convertTime(sourceValue: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
        return targetUnit.toTimeUnit().convert(sourceValue, sourceUnit.toTimeUnit())
    }
}
