package ads.amps.bridge

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic




import app.bluetooth.printer.BluetoothWriteJob
import app.bluetooth.printer.ClassicPlan
import app.bluetooth.printer.GattConnection


import kotlin.Pair as KeyValue




/**
 * Runnable that performs one of several deferred calls, selected by [taskType].
 */
class DispatchRunnable(
    @JvmField val taskType: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : Runnable {
    /**
     * Only the connection and the gatt are kept, as target and argument for type 22. The
     * characteristic is dropped.
     */
    constructor(connection: GattConnection, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) :
        this(22, connection, gatt)

    /**
     * The last two arguments are swapped here, so `argument` comes before `target` at the call
     * site. The primary constructor is used instead when the third argument is not statically a
     * String?.
     */
    constructor(taskType: Int, argument: Any?, target: String?) :
        this(taskType, target, argument)

    /**
     * Each type expects a fixed pair of runtime types. A mismatched pair throws ClassCastException
     * here, on the executing thread, not where the task was built.
     */
    override fun run() {
        when (taskType) {
            // The event name travels in `target` and the payload in `argument`, which may be null.
            0 -> AmpsPlugin.instance.dispatchCall(argument, target as String)
            20 -> {
                val message = (argument as Exception).message
                (target as BluetoothWriteJob).fail("spp_write_failed", message ?: "SPP write failed")
            }
            21 -> {
                val job = target as BluetoothWriteJob
                val plan = argument as ClassicPlan
                // Largest chunk actually produced, or the configured chunk size when there are none.
                val nativeChunkSize = plan.chunks.maxOfOrNull { it.size } ?: job.chunkSize
                // For chunk sizes 512, 512 and 100 this reports 3 chunks of size 512. The
                // partial-write, retry and grace fields are always fixed values here.
                job.complete(
                    mapOf(
                        KeyValue("jobId", job.jobId),
                        KeyValue("chunkIndex", job.jobIndex),
                        KeyValue("sessionToken", job.session.token),
                        KeyValue("status", "success"),
                        KeyValue("writeType", "spp"),
                        KeyValue("delivery", "acceptedByOsTransport"),
                        KeyValue("bytesSent", job.data.size),
                        KeyValue("bytesAcceptedByApi", job.bytesAccepted),
                        KeyValue("nativeChunkCount", plan.chunks.size),
                        KeyValue("nativeChunkSize", nativeChunkSize),
                        KeyValue("interChunkDelayMs", plan.interChunkDelayMs),
                        KeyValue("postWriteGraceMs", 0),
                        KeyValue("partialWrite", false),
                        KeyValue("retrySafe", false),
                    )
                )
            }
            22 -> {
                val connection = target as GattConnection
                // The MTU comes from the connection's own field, not from the callback.
                connection.onConnected(argument as BluetoothGatt, connection.mtu)
            }
        }
    }
}
