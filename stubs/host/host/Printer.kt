// Stand-in for a Bluetooth label printer (a device, not rebuilt), carried by Robolectric's Bluetooth
// shadows: switched on, it shows up in BLE scans and classic discovery, bonds (asking for a PIN if it
// has one), takes a GATT connection with a writable and a notifying characteristic and answers the
// MTU request, takes an RFCOMM socket on the SPP UUID, and records every byte it receives.
package host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

object Printer {
    const val ADDRESS = "DC:0D:30:9A:00:01"
    const val NAME = "LabelPrinter-01"
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    var on = false
        private set
    var pin: String? = null
    /** The largest MTU it accepts. */
    var mtu = 247
    /** Statuses it answers the next GATT writes with instead of taking them (132 is busy). */
    val failWrites = ArrayDeque<Int>()
    val received = ByteArrayOutputStream()
    var report: (String) -> Unit = {}

    private val main get() = Handler(Looper.getMainLooper())
    private val context: Context get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = context.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice get() = adapter.getRemoteDevice(ADDRESS)

    private val notify = BluetoothGattCharacteristic(
        UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val write = BluetoothGattCharacteristic(
        UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val service = BluetoothGattService(
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
        BluetoothGattService.SERVICE_TYPE_PRIMARY,
    ).apply {
        addCharacteristic(write)
        addCharacteristic(notify)
    }
    private var sppFeeder: java.io.OutputStream? = null
    private var gatts = mutableListOf<BluetoothGatt>()

    /** Switches the printer on, and the phone's Bluetooth with it. */
    fun switchOn(pin: String? = null) {
        reset()
        on = true
        this.pin = pin
        shadowOf(device).setName(NAME)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL)
        shadowOf(device).setCreatedBond(true)
        switchBluetooth(true)
    }

    /** Switches the phone's Bluetooth on or off, telling the app as the system does. */
    fun switchBluetooth(enabled: Boolean) {
        shadowOf(adapter).setEnabled(enabled)
        shadowOf(adapter).setState(if (enabled) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (enabled) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF),
        )
    }

    /** Sends bytes from the printer over the open link (a notification, or SPP input). */
    fun send(bytes: ByteArray) {
        sppFeeder?.let {
            it.write(bytes)
            it.flush()
        }
        gatts.forEach { gatt ->
            notify.value = bytes
            // The notification is delivered straight away on the caller's thread, with no check
            // that the app wrote the CCCD descriptor; on Android a device's notifications only
            // arrive once the app has enabled them that way.
            shadowOf(gatt).gattCallback?.onCharacteristicChanged(gatt, notify, bytes)
        }
    }

    fun reset() {
        on = false
        pin = null
        mtu = 247
        failWrites.clear()
        received.reset()
        sppFeeder = null
        gatts.clear()
    }

    private fun receive(bytes: ByteArray, length: Int, link: String) {
        synchronized(received) { received.write(bytes, 0, length) }
        report(
            "printer got $length bytes over $link (${received.size()} in all): " +
                bytes.take(minOf(length, 16)).joinToString(" ") { "%02x".format(it) },
        )
    }

    private fun isPrinter(device: BluetoothDevice) = on && device.address == ADDRESS

    private fun bondState(state: Int, previous: Int) {
        shadowOf(device).setBondState(state)
        if (state == BluetoothDevice.BOND_BONDED) shadowOf(adapter).setBondedDevices(setOf(device))
        context.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous),
        )
    }

    @Implements(BluetoothAdapter::class)
    class AdapterShadow : ShadowBluetoothAdapter() {
        companion object {
            @Resetter
            @JvmStatic
            fun resetAll() {
                ShadowBluetoothAdapter.reset()
                Printer.reset()
            }
        }

        @Implementation
        override fun startDiscovery(): Boolean {
            val started = super.startDiscovery()
            if (on && started) {
                // Discovery here finds only the printer and ends on the next pass of the main
                // looper, where Android's discovery runs for several seconds and reports every
                // device in range.
                main.post {
                    context.sendBroadcast(
                        Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, NAME),
                    )
                    cancelDiscovery()
                    context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                }
            }
            return started
        }
    }

    @Implements(BluetoothLeScanner::class)
    class ScannerShadow : ShadowBluetoothLeScanner() {
        @Implementation
        override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
            super.startScan(filters, settings, callback)
            if (on) {
                main.post {
                    if (callback in scanCallbacks) {
                        // The result has no scan record and a fixed RSSI of -52, so code that
                        // reads an advertised name or service UUIDs from the record gets nothing
                        // from this printer.
                        callback.onScanResult(
                            ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            ScanResult(device, null, -52, System.nanoTime()),
                        )
                    }
                }
            }
        }
    }

    @Implements(BluetoothDevice::class)
    class DeviceShadow : ShadowBluetoothDevice() {
        companion object {
            @Resetter
            @JvmStatic
            fun resetDevices() = ShadowBluetoothDevice.reset()
        }

        @RealObject
        private lateinit var real: BluetoothDevice

        @Implementation
        override fun createBond(): Boolean {
            if (!isPrinter(real)) return super.createBond()
            main.post {
                bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
                if (Printer.pin != null) {
                    context.sendBroadcast(
                        Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN),
                    )
                } else {
                    bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING)
                }
            }
            return true
        }

        @Implementation
        override fun setPin(pin: ByteArray): Boolean {
            super.setPin(pin)
            if (isPrinter(real) && real.bondState == BluetoothDevice.BOND_BONDING) {
                val accepted = String(pin) == Printer.pin
                main.post {
                    bondState(if (accepted) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING)
                }
            }
            return true
        }

        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            val socket = super.createRfcommSocketToServiceRecord(uuid)
            if (!isPrinter(real) || uuid != SPP) {
                socket.close() // no printer answers: connect fails
                return socket
            }
            sppFeeder = shadowOf(socket).inputStreamFeeder
            val sink = shadowOf(socket).outputStreamSink
            Thread {
                val buffer = ByteArray(4096)
                try {
                    while (true) {
                        val count = sink.read(buffer)
                        if (count < 0) break
                        receive(buffer, count, "spp")
                    }
                } catch (_: IOException) {
                }
            }.apply { isDaemon = true }.start()
            return socket
        }

        @Implementation
        override fun connectGatt(
            context: Context,
            autoConnect: Boolean,
            callback: BluetoothGattCallback,
            transport: Int,
        ): BluetoothGatt {
            val gatt = super.connectGatt(context, autoConnect, callback, transport)
            if (isPrinter(real)) {
                shadowOf(gatt).addDiscoverableService(service)
                shadowOf(gatt).allowCharacteristicNotification(notify)
                gatts.add(gatt)
                // The connection is reported on the main looper and never fails or times out,
                // unlike a real GATT link, whose callbacks Android delivers off the caller's
                // thread.
                main.post { shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED) }
            }
            return gatt
        }
    }

    @Implements(BluetoothGatt::class)
    class GattShadow : ShadowBluetoothGatt() {
        @RealObject
        private lateinit var real: BluetoothGatt

        @Implementation
        override fun requestMtu(mtu: Int): Boolean {
            if (!isPrinter(real.device)) return super.requestMtu(mtu)
            // onMtuChanged runs before requestMtu returns, whereas Android delivers the answer
            // later through the callback on another thread.
            gattCallback.onMtuChanged(real, minOf(mtu, Printer.mtu), BluetoothGatt.GATT_SUCCESS)
            return true
        }

        @Implementation
        override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
            if (!isPrinter(real.device)) return super.writeCharacteristic(characteristic)
            // Writes are also answered before writeCharacteristic returns, and it always returns
            // true, whereas Android returns false while another GATT operation is still pending.
            failWrites.removeFirstOrNull()?.let {
                gattCallback.onCharacteristicWrite(real, characteristic, it)
                return true
            }
            val bytes = characteristic.value ?: ByteArray(0)
            receive(bytes, bytes.size, "gatt")
            gattCallback.onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS)
            return true
        }

        @Implementation
        override fun close() {
            gatts.remove(real)
            super.close()
        }
    }
}
