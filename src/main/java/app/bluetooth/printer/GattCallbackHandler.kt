/*
 * Receives Bluetooth GATT callbacks for one connection attempt and re-posts each one as a task on
 * the plugin's mainHandler, so all handling runs on that handler's thread rather than the
 * Bluetooth callback thread. Connection-state, service-discovery, MTU and descriptor-write events
 * carry the ConnectOperation, but characteristic writes and notifications do not.
 */
package app.bluetooth.printer

import ads.amps.bridge.ActionTask
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

internal class GattCallbackHandler(
    private val host: BluetoothPrinterPlugin,
    private val operation: ConnectOperation,
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        host.mainHandler.post(GattStateTask(host, operation, gatt, newState, status))
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        host.mainHandler.post(GattCallbackTask(host, operation, status, gatt))
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        host.mainHandler.post(GattCallbackTask(host, gatt, characteristic, status))
    }

    /**
     * Older platform releases call this two-argument form, where the bytes sit in the
     * characteristic's shared value field. A missing value becomes an empty array, and the copy
     * stops a later notification from changing the bytes the task sees.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        val value = characteristic.value ?: byteArrayOf()
        host.mainHandler.post(
            CharacteristicTask(
                host,
                gatt,
                characteristic,
                value.copyOf(),
                0,
            ),
        )
    }

    /**
     * Newer releases call this form instead; the last task argument is 1 here and 0 in the other
     * overload.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        host.mainHandler.post(
            CharacteristicTask(
                host,
                gatt,
                characteristic,
                value.copyOf(),
                1,
            ),
        )
    }

    /**
     * Only the new MTU is forwarded; status is not passed on.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        host.mainHandler.post(GattCallbackTask(host, operation, gatt, mtu))
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        host.mainHandler.post(ActionTask(14, host, operation, gatt))
    }
}
