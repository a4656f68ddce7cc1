/*
 * Holds one open printer connection, either a socket with its output stream or a GATT link with
 * its write, preferred and flow-control characteristics and an MTU that defaults to 185.
 */
package app.bluetooth.printer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothSocket
import java.io.OutputStream

internal class ActiveSession(
    val type: String,
    val device: BluetoothDevice,
    @JvmField val token: String,
    val socket: BluetoothSocket? = null,
    val stream: OutputStream? = null,
    @JvmField val gatt: android.bluetooth.BluetoothGatt? = null,
    val writeCharacteristic: BluetoothGattCharacteristic? = null,
    val preferredCharacteristic: BluetoothGattCharacteristic? = null,
    val flowControlCharacteristic: BluetoothGattCharacteristic? = null,
    val mtu: Int = 185,
) {
    var notifySequence: Int = 0
    /**
     * Stays null until a write job narrows it, and from then on it can only get smaller, since
     * each update takes the minimum of the old and new sizes.
     */
    var maxChunkSize: Int? = null
}
