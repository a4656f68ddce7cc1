/*
 * Tracks one Bluetooth connect attempt until it succeeds, fails, times out or is cancelled. The
 * plugin keeps the current attempt in connectOperation. Every ending path clears that field only
 * if it still points here, removes timeoutTask from the main handler, and ends with closed set.
 * For GATT, writeNextDescriptor enables notifications on the descriptors one write at a time and
 * then runs onDescriptorsDone. onConnected then hands gatt, the characteristics and mtu to a new
 * ActiveSession and sends the success reply.
 */
package app.bluetooth.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothSocket
import io.flutter.plugin.common.MethodChannel

/**
 * One connect attempt. close, fail and a successful connect each end it, and the closed flag makes
 * whichever comes first the only one that replies.
 */
class ConnectOperation(
    val plugin: BluetoothPrinterPlugin,
    val operationId: String,
    val device: BluetoothDevice,
    val bluetoothType: String,
    val profileId: String,
    val timeout: Int,
    val result: MethodChannel.Result
) {
    /**
     * Set by the first of close, fail or onConnected. Every later ending call then does nothing,
     * so result is answered at most once.
     */
    var closed: Boolean = false
    /**
     * Closed by close and fail through closeQuietly. onConnected does not put it into the session.
     */
    var socket: BluetoothSocket? = null
    @JvmField var gatt: BluetoothGatt? = null
    /**
     * Copied into the ActiveSession by onConnected as they stand, so they may still be null there.
     */
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    var preferredCharacteristic: BluetoothGattCharacteristic? = null
    var flowControlCharacteristic: BluetoothGattCharacteristic? = null
    // Fallback MTU used until a usable one has been negotiated
    @JvmField var mtu: Int = 185
    /**
     * The descriptors to enable. descriptorIndex is the next one to try and only grows.
     */
    var descriptors: List<BluetoothGattDescriptor> = emptyList()
    var descriptorIndex: Int = 0
    /**
     * Runs after the last descriptor has been tried, whether or not its write succeeded.
     */
    var onDescriptorsDone: (() -> Unit)? = null
    /**
     * Posted on the main handler. It does nothing once the attempt has ended, because fail returns
     * when closed is set.
     */
    val timeoutTask = Runnable {
        fail("bluetooth_connect_timeout", "Bluetooth connection timed out")
    }

    /**
     * Ends the attempt without sending a disconnected event, and replies only when replyError is
     * set.
     */
    fun close(errorCode: String, replyError: Boolean) {
        // Does the same teardown as fail, but sends no connection-state event.
        if (!closed) {
            closed = true
            plugin.mainHandler.removeCallbacks(timeoutTask)
            // Compared by identity, so a newer attempt that replaced this one stays registered.
            if (plugin.connectOperation === this) plugin.connectOperation = null
            try {
                // Exceptions from the GATT calls are swallowed, so the socket is still closed and
                // the reply is still sent.
                gatt?.disconnect()
                gatt?.close()
            } catch (_: Exception) {
            }
            BluetoothPrinterPlugin.closeQuietly(socket)
            if (replyError) result.error(errorCode, "Bluetooth connection cancelled", null)
        }
    }

    fun fail(errorCode: String, message: String) {
        if (closed) return
        closed = true
        plugin.mainHandler.removeCallbacks(timeoutTask)
        if (plugin.connectOperation === this) plugin.connectOperation = null
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Exception) {
        }
        BluetoothPrinterPlugin.closeQuietly(socket)
        // Unlike close, this always replies and attaches the operation and device ids.
        result.error(
            errorCode,
            message,
            mapOf(
                "operationId" to operationId,
                "deviceId" to device.address
            )
        )
        // Sent after the error reply. The token is null because no session was made.
        plugin.sendConnectionState(this, "disconnected", null)
    }

    @SuppressLint("MissingPermission")
    fun onConnected(gatt: BluetoothGatt, mtu: Int) {
        // Ignores a callback that arrives after this attempt ended or after another attempt
        // replaced it.
        if (closed || plugin.connectOperation !== this) return
        // A reported value of 3 or less falls back to 185.
        this.mtu = if (mtu > 3) mtu else 185
        // When a session already exists, the attempt stays open with no reply. The pending timeout
        // then fails it, which disconnects this gatt.
        if (plugin.session != null) return
        // The same token goes into the success reply and the connected event.
        val sessionToken = BluetoothPrinterPlugin.newSessionToken()
        plugin.session = ActiveSession(
            "ble",
            device,
            sessionToken,
            gatt = gatt,
            writeCharacteristic = writeCharacteristic,
            preferredCharacteristic = preferredCharacteristic,
            flowControlCharacteristic = flowControlCharacteristic,
            mtu = this.mtu
        )
        // The session now owns gatt. Marking this closed keeps a later close, fail or timeout from
        // disconnecting it or replying a second time.
        plugin.connectOperation = null
        closed = true
        plugin.mainHandler.removeCallbacks(timeoutTask)
        result.success(
            mapOf(
                "operationId" to operationId,
                "deviceId" to device.address,
                "bluetoothType" to "ble",
                "status" to "connected",
                "transport" to "gatt",
                "sessionToken" to sessionToken,
                "mtu" to this.mtu
            )
        )
        // Sent only after the success reply.
        plugin.sendConnectionState(this, "connected", sessionToken)
    }

    // Enables notifications on the pending descriptors one by one, skipping those that cannot be written
    @SuppressLint("MissingPermission")
    fun writeNextDescriptor(gatt: BluetoothGatt) {
        // Calls for a different gatt than the one this attempt holds are ignored.
        if (closed || this.gatt !== gatt) return
        // In one call, tries descriptors in turn until one write starts or the list runs out.
        while (descriptorIndex < descriptors.size) {
            // The index moves past the descriptor before the write, so the next call resumes after
            // it even if this one throws.
            val descriptor = descriptors[descriptorIndex++]
            try {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // A false return means the write did not start, so the next descriptor is tried at
                // once.
                if (!gatt.writeDescriptor(descriptor)) continue
                // Only one write is in flight at a time. The next descriptor waits for the next
                // call.
                return
            } catch (_: Exception) {
            }
        }
        // Cleared before invoking, so it runs at most once. With an empty list it runs on the
        // first call.
        onDescriptorsDone?.let {
            onDescriptorsDone = null
            it.invoke()
        }
    }
}
