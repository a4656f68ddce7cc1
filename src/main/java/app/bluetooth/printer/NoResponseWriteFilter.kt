/*
 * Exposes a predicate object that accepts a GATT characteristic whenever
 * BluetoothPrinterPlugin.supportsNoResponse returns true for it.
 */
package app.bluetooth.printer

object NoResponseWriteFilter {
    val filter = object : (android.bluetooth.BluetoothGattCharacteristic) -> Boolean {
        override fun invoke(characteristic: android.bluetooth.BluetoothGattCharacteristic): Boolean {
            return BluetoothPrinterPlugin.supportsNoResponse(characteristic)
        }
    }
}
