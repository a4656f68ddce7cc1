/*
 * Provides a predicate that accepts a characteristic whose properties bitmask includes
 * PROPERTY_WRITE, ignoring all other property bits.
 */
package app.bluetooth.printer

import android.bluetooth.BluetoothGattCharacteristic

internal object ResponseWriteFilter {
    internal val filter: (BluetoothGattCharacteristic) -> Boolean = { characteristic ->
        (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
    }
}
