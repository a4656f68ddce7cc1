/*
 * Runnable whose fields hold one GATT callback's arguments, dispatched by a mode set only through
 * the three public constructors. Mode 0 passes the MTU result to the connect operation. Mode 1
 * picks write and notification characteristics from the discovered services, enables
 * notifications, and hands the CCCD descriptors to the operation's descriptor chain, with an
 * MtuRequestAction set to run afterwards. Mode 2 settles an acknowledged chunk of the plugin's
 * write job. Each branch drops callbacks that no longer belong to the plugin's current connect
 * operation or write job.
 */
package app.bluetooth.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import kotlin.math.max

/**
 * Handles a GATT callback on the plugin's thread. [mode] selects the callback:
 * 0 = MTU changed, 1 = services discovered, 2 = characteristic written.
 */
@SuppressLint("MissingPermission")
class GattCallbackTask private constructor(
    private val manager: BluetoothPrinterPlugin,
    private val gatt: BluetoothGatt,
    private val target: Any,
    private val status: Int,
    private val mode: Int,
) : Runnable {
    /**
     * Write-callback constructor: target is the written characteristic and mode is 2.
     */
    constructor(
        manager: BluetoothPrinterPlugin,
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) : this(manager, gatt, characteristic, status, 2)

    /**
     * The two ConnectOperation overloads differ only in parameter order. Status before gatt gives
     * mode 1, and gatt before mtu gives mode 0, which carries the mtu in status.
     */
    constructor(
        manager: BluetoothPrinterPlugin,
        operation: ConnectOperation,
        status: Int,
        gatt: BluetoothGatt,
    ) : this(manager, gatt, operation, status, 1)

    constructor(
        manager: BluetoothPrinterPlugin,
        operation: ConnectOperation,
        gatt: BluetoothGatt,
        mtu: Int,
    ) : this(manager, gatt, operation, mtu, 0)

    /**
     * Modes 0 and 1 cast target to ConnectOperation, and every other mode casts it to a
     * characteristic. A mismatched target would throw ClassCastException, and only the private
     * constructor could build one.
     */
    override fun run() {
        when (mode) {
            0 -> {
                val operation = target as ConnectOperation
                // Callbacks for an operation that is no longer the connect operation, or that come
                // from another gatt, are dropped.
                if (manager.connectOperation === operation && operation.gatt === gatt) {
                    // onConnected receives the MTU value, not a GATT status, as its second
                    // argument.
                    operation.onConnected(gatt, status)
                }
            }
            1 -> {
                val current = manager.connectOperation
                val operation = target as ConnectOperation
                // Status 0 is GATT success. On any other status only the current operation is
                // failed, and a stale one is left alone.
                if (current === operation && status == 0) {
                    // Characteristics are flattened in service order, so each firstOrNull below
                    // picks the match from the earliest service.
                    val characteristics = ArrayList<BluetoothGattCharacteristic>()
                    for (service in gatt.services) {
                        characteristics.addAll(service.characteristics)
                    }
                    val selected = manager.selectCharacteristic(characteristics, false)
                    // Only the selection with false decides failure. The selection with true may
                    // be null and is stored as it is.
                    if (selected == null) {
                        operation.fail("bluetooth_characteristic_not_found", "No writable GATT characteristic")
                        return
                    }
                    val selectedWrite = manager.selectCharacteristic(characteristics, true)
                    // Matches a substring of the lowercase UUID string. For example,
                    // 0000ff03-0000-1000-8000-00805f9b34fb qualifies, as does any UUID with ff03
                    // elsewhere in it.
                    val selectedRead = characteristics.firstOrNull {
                        it.uuid.toString().lowercase().contains("ff03") && manager.canNotify(it)
                    }
                    val sppCharacteristic = characteristics.firstOrNull {
                        it.uuid.toString().equals("49535343-1e4d-4bd9-ba61-23c647249616", ignoreCase = true) &&
                            manager.canNotify(it)
                    }
                    // Preferred notification source: the read characteristic, then the SPP one, then any notifiable one.
                    val notifyCharacteristic = selectedRead
                        ?: sppCharacteristic
                        ?: characteristics.firstOrNull { manager.canNotify(it) }
                    operation.apply {
                        writeCharacteristic = selected
                        preferredCharacteristic = selectedWrite
                        // flowControlCharacteristic gets only the ff03 match, not the fallbacks
                        // used for notifyCharacteristic, so it stays null when no such
                        // characteristic exists.
                        flowControlCharacteristic = selectedRead
                        this.gatt = this@GattCallbackTask.gatt
                    }
                    val notifiable = characteristics.filter(manager::canNotify)
                    val completion = MtuRequestAction(gatt, manager, operation, notifyCharacteristic)
                    val descriptors = ArrayList<BluetoothGattDescriptor>()
                    for (characteristic in notifiable) {
                        // Notifications are enabled on every notifiable characteristic, but only
                        // those with a CCCD descriptor join the chain. For three notifiable
                        // characteristics where one lacks the descriptor, two are queued.
                        var descriptor: BluetoothGattDescriptor? = null
                        try {
                            gatt.setCharacteristicNotification(characteristic, true)
                            descriptor = characteristic.getDescriptor(BluetoothPrinterPlugin.CCCD_UUID)
                        } catch (e: Exception) {
                            // Characteristics that reject notification setup are skipped.
                        }
                        if (descriptor != null) {
                            descriptors.add(descriptor)
                        }
                    }
                    // The list, a zero start index and the completion are all assigned before the
                    // first writeNextDescriptor call.
                    operation.descriptors = descriptors
                    operation.descriptorIndex = 0
                    operation.onDescriptorsDone = completion
                    operation.writeNextDescriptor(gatt)
                } else if (current === operation) {
                    operation.fail("bluetooth_service_discovery_failed", "GATT services were not discovered")
                }
            }
            else -> {
                // Callbacks that arrive after the job has finished, or that come from a gatt other
                // than the job session's, are ignored.
                val job = manager.writeJob ?: return
                val characteristic = target as BluetoothGattCharacteristic
                val finished = job.finished
                if (finished.get() || job.session.gatt !== gatt) {
                    return
                }
                // A callback is settled only when its UUID matches the job's picked
                // characteristic, the job uses acknowledged writes, and a callback is awaited. The
                // flag is cleared first so a duplicate callback is ignored.
                if (job.pickCharacteristic()?.uuid == characteristic.uuid &&
                    !job.withoutResponse &&
                    job.awaitingWriteCallback
                ) {
                    job.awaitingWriteCallback = false
                    // 132 is the stack's GATT busy status.
                    if (status == 132) {
                        // Busy status retries without resetting retryCount, unlike the shrink path
                        // below.
                        job.retry("GATT write remained busy", false)
                    } else if (status != 0) {
                        // Other failures retry only if shrinkChunks returns true, and then
                        // retryCount restarts at 0. Otherwise the job fails with the status in its
                        // message.
                        if (job.shrinkChunks()) {
                            job.retryCount = 0
                            job.retry("GATT write failed (status=$status); retrying with smaller BLE payload", false)
                        } else {
                            job.fail("bluetooth_write_failed", "GATT write failed (status=$status)")
                        }
                    } else {
                        // On success the pending chunk is cleared and recorded once; if no chunk
                        // is pending, nothing is scheduled.
                        job.pendingBytes?.let { pending ->
                            job.pendingBytes = null
                            job.retryCount = 0
                            job.recordWritten(pending)
                            val delayMillis = job.interChunkDelayMs.toLong()
                            // finished is read again after recordWritten, so a job that finished
                            // in between gets no further write posted.
                            if (!finished.get()) {
                                // A negative interChunkDelayMs is clamped to 0, which posts the
                                // next write immediately.
                                job.plugin.mainHandler.postDelayed(TimeoutTask(job, 2), max(0L, delayMillis))
                            }
                        }
                    }
                }
            }
        }
    }
}
