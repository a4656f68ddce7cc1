package app.support

import app.sort.TimeUnitWrapper

object TimeUnitConverter {
    @JvmStatic
    fun convertTime(sourceValue: Long, sourceUnit: TimeUnitWrapper, targetUnit: TimeUnitWrapper): Long {
        // The target unit does the converting, so swapping the arguments inverts the conversion.
        return targetUnit.unit.convert(sourceValue, sourceUnit.unit)
    }
}
