/*
 * Holds filter2, a predicate doing the same check as NoResponseWriteFilter.filter by calling
 * BluetoothPrinterPlugin.supportsNoResponse for each characteristic.
 */
package app.bluetooth.printer

object NoResponseWriteFilterAlt {
    val filter2 = object : (android.bluetooth.BluetoothGattCharacteristic) -> Boolean {
        override fun invoke(characteristic: android.bluetooth.BluetoothGattCharacteristic): Boolean {
            return BluetoothPrinterPlugin.supportsNoResponse(characteristic)
        }
    }
}
