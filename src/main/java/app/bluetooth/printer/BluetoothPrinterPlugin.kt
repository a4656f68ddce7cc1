/*
 * Serves the printer channel and keeps all connection state in fields: at most one discovery, one
 * pairing, one connect, one write job and one active session. Stop, disconnect, status and cancel
 * calls are answered at once from those fields; the other five calls are wrapped in a
 * BluetoothCallHandler and run behind the permission check. Blocking socket work runs on executor,
 * classic writes run on the single-thread writeExecutor, and every event to Dart is posted back to
 * mainHandler. disconnectSession is the one place in this class that clears the session and closes
 * its GATT and socket.
 */
package app.bluetooth.printer

import ads.amps.bridge.ActionTask
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Handles tomato_label/printer. Discover, pair, submit PIN, connect and write run through
 * BluetoothCallHandler once the Bluetooth permissions are granted (request code 48021) and the
 * adapter is on (request code 48022); MainActivity answers both requests through
 * permissionWaiters and enableWaiters.
 */
class BluetoothPrinterPlugin(@JvmField val activity: Activity) : MethodChannel.MethodCallHandler {
    @JvmField var disposed = false
    var channel: MethodChannel? = null
    /** True while eventReceiver is registered. */
    var receiverRegistered = false
    /**
     * Set by the first request and not reset in this class, so later calls that lack permissions
     * only add a waiter.
     */
    var permissionRequested = false
    /**
     * Each waiter holds the call's result and the action to run once the permission answer
     * arrives.
     */
    internal val permissionWaiters = mutableListOf<PermissionWaiter>()
    internal val enableWaiters = mutableListOf<PermissionWaiter>()
    internal val eventReceiver = BluetoothEventReceiver(this)
    internal var discoveryRequest: DiscoverySession? = null
    /**
     * A null value means idle; cancel, disconnect and status read these to find the running job.
     */
    @JvmField var pairingOperation: PendingOperation? = null
    @JvmField var connectOperation: ConnectOperation? = null
    @JvmField internal var writeJob: BluetoothWriteJob? = null
    @JvmField internal var session: ActiveSession? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /** Blocking connects and the SPP reader. */
    val executor: ExecutorService = Executors.newCachedThreadPool()
    /** Classic writes, one job at a time. */
    val writeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Kinds 0 to 4 are the calls that need permissions; every other method is answered inside
        // this when, which then returns.
        val kind = when (call.method) {
            "discoverBluetoothPrinters" -> 0
            "pairBluetoothPrinter" -> 1
            "submitBluetoothPairingPin" -> 2
            "connectBluetoothPrinter" -> 3
            "writeBluetoothPrinter" -> 4
            "stopBluetoothDiscovery" -> {
                val request = discoveryRequest
                // The reply says whether a discovery was actually running.
                request?.finish("stopped")
                result.success(mapOf("status" to if (request != null) "stopped" else "idle"))
                return
            }
            "disconnectBluetoothPrinter" -> {
                // The session is read before disconnectSession clears it, so the reply can still
                // carry its device and token.
                val current = session
                // The pending connect and any running write are closed before the session itself.
                connectOperation?.close("bluetooth_disconnected", true)
                writeJob?.cancel("bluetooth_disconnected", true)
                disconnectSession("requested")
                result.success(
                    mapOf(
                        "status" to "disconnected",
                        "deviceId" to current?.device?.address,
                        "sessionToken" to current?.token,
                    ),
                )
                return
            }
            "getBluetoothPrinterStatus" -> {
                val current = session
                // "connecting" is reported only when there is no session but a connect operation
                // is pending; busy is true while a write job exists.
                result.success(
                    mapOf(
                        "enabled" to (getAdapter()?.isEnabled == true),
                        "status" to if (current != null) "connected" else if (connectOperation != null) "connecting" else "disconnected",
                        "deviceId" to current?.device?.address,
                        "bluetoothType" to current?.type,
                        "sessionToken" to current?.token,
                        "mtu" to current?.mtu,
                        "busy" to (writeJob != null),
                    ),
                )
                return
            }
            "cancelBluetoothPrinterOperation" -> {
                // jobId is tried first, then operationId. With neither, every pending write,
                // pairing and connect is cancelled, so one call can cancel several jobs.
                val id = stringArgument(call, "jobId") ?: stringArgument(call, "operationId")
                var cancelled = false
                // A given id is compared with each job's own id; an id that matches none leaves
                // everything running and answers notFound.
                writeJob?.takeIf { id == null || it.jobId == id }?.let {
                    it.cancel("cancelled", true)
                    cancelled = true
                }
                pairingOperation?.takeIf { id == null || it.operationId == id }?.let {
                    it.cancel(true)
                    cancelled = true
                }
                connectOperation?.takeIf { id == null || it.operationId == id }?.let {
                    it.close("bluetooth_operation_cancelled", true)
                    cancelled = true
                }
                result.success(mapOf("status" to if (cancelled) "cancelled" else "notFound"))
                return
            }
            else -> {
                result.notImplemented()
                return
            }
        }
        // The first handler runs the call, and the second wraps it as the continuation handed to
        // the permission check.
        val action = BluetoothCallHandler(this, call, result, kind)
        withPermissions(result, BluetoothCallHandler(this, result, action))
    }

    private fun withPermissions(result: MethodChannel.Result, continuation: () -> Unit) {
        // Android 12 and later ask for the scan and connect permissions; older versions ask for
        // fine location instead.
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val missing = required.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // When everything is granted, the action runs now, within this call.
        if (missing.isEmpty()) {
            continuation()
            return
        }
        permissionWaiters.add(PermissionWaiter(result, continuation))
        // Only one request is in flight at a time, and later callers wait in permissionWaiters for
        // the same answer. Example: two calls before the user answers leave two waiters and one
        // system dialog.
        if (!permissionRequested) {
            permissionRequested = true
            activity.requestPermissions(missing.toTypedArray(), 48021)
        }
    }

    fun withBluetoothEnabled(result: MethodChannel.Result, action: () -> Unit) {
        // With no adapter, the call gets an error and the action never runs.
        val adapter = getAdapter()
            ?: return result.error("bluetooth_unavailable", "Bluetooth is unavailable", null)
        if (adapter.isEnabled) {
            action()
            return
        }
        enableWaiters.add(PermissionWaiter(result, action))
        // Only the first waiter starts the enable request; later waiters share its answer.
        if (enableWaiters.size == 1) {
            try {
                activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 48022)
            } catch (error: Exception) {
                // The request starts only when this call's waiter is the sole entry, so clearing
                // the list drops no other caller.
                enableWaiters.clear()
                result.error("bluetooth_disabled", error.message ?: "Bluetooth is disabled", null)
            }
        }
    }

    /**
     * Null when the device has no Bluetooth service or adapter.
     */
    fun getAdapter(): BluetoothAdapter? =
        activity.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Returns null after answering the call with an error when the id is missing, there is no
     * adapter, or the address is malformed; a well-formed address always gives a device object,
     * known or not.
     */
    internal fun resolveRemoteDevice(call: MethodCall, result: MethodChannel.Result): BluetoothDevice? {
        val deviceId = requireStringArgument(call, "deviceId", result) ?: return null
        val adapter = getAdapter()
        if (adapter == null) {
            result.error("bluetooth_unavailable", "Bluetooth is unavailable", null)
            return null
        }
        // Example: "00:11:22:AA:BB:CC" passes, and "00-11-22-AA-BB-CC" does not.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceId)) {
            result.error("bluetooth_device_not_found", "Unknown Bluetooth device: $deviceId", mapOf("deviceId" to deviceId))
            return null
        }
        return adapter.getRemoteDevice(deviceId)
    }

    /**
     * Android 13 and later use the typed getParcelableExtra; older versions use the untyped form,
     * which is deprecated from 13.
     */
    internal fun extractDevice(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    /** Opens the SPP socket of a classic connect off the main thread (ActionTask kind 7). */
    fun connectClassic(operation: ConnectOperation) {
        executor.execute(ActionTask(7, operation, sppUuid, this))
    }

    /** Sends an event to Dart on the main thread (ActionTask kind 12). */
    fun sendEvent(name: String, payload: Map<String, Any?>) {
        // Posting keeps every channel call on the main thread, whatever thread reports the event.
        mainHandler.post(ActionTask(12, this, name, payload))
    }

    /**
     * Every state change carries the operation id, device address and type along with the state;
     * the session token may be null.
     */
    fun sendConnectionState(operation: ConnectOperation, state: String, sessionToken: String?) {
        sendEvent(
            "onBluetoothPrinterConnectionState",
            mapOf(
                "operationId" to operation.operationId,
                "deviceId" to operation.device.address,
                "bluetoothType" to operation.bluetoothType,
                "state" to state,
                "sessionToken" to sessionToken,
            ),
        )
    }

    /** Closes the current session's transport. Callers send whatever event fits their reason. */
    fun disconnectSession(reason: String) {
        // With no session, there is nothing to close. The field is cleared before closing, so a
        // notification that arrives during the close already finds no session.
        val current = session ?: return
        session = null
        Log.i("BluetoothPrinter", "[Bluetooth] session ${current.token} closed: $reason")
        // An error from disconnect or close is ignored, and the socket is closed in any case.
        try {
            current.gatt?.disconnect()
            current.gatt?.close()
        } catch (_: Exception) {
        }
        closeQuietly(current.socket)
    }

    /** The write characteristic, or with [noResponse] one that takes writes without response. */
    fun selectCharacteristic(characteristics: List<BluetoothGattCharacteristic>, noResponse: Boolean): BluetoothGattCharacteristic? =
        if (noResponse) {
            // Without noResponse, a no-response characteristic is used only as the fallback when
            // none matches ResponseWriteFilter.
            characteristics.firstOrNull(NoResponseWriteFilter.filter)
        } else {
            characteristics.firstOrNull(ResponseWriteFilter.filter) ?: characteristics.firstOrNull(NoResponseWriteFilter.filter)
        }

    /**
     * True when notify or indicate is set. Example: properties 0x10 (notify) give true, and 0x08
     * (write) give false.
     */
    fun canNotify(characteristic: BluetoothGattCharacteristic): Boolean =
        characteristic.properties and
            (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

    companion object {
        @JvmField val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        @JvmField val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun supportsNoResponse(characteristic: BluetoothGattCharacteristic): Boolean =
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

        /** Sends a BLE notification of the current session to Dart. */
        @JvmStatic
        fun dispatchNotify(host: BluetoothPrinterPlugin, gatt: BluetoothGatt, value: ByteArray) {
            val session = host.session ?: return
            // Only the current session's GATT is reported; notifications from any other GATT are
            // ignored.
            if (session.gatt !== gatt) return
            // Each notification takes the next sequence number of its own session.
            session.notifySequence += 1
            host.sendEvent(
                "onBluetoothPrinterNotify",
                mapOf(
                    "deviceId" to session.device.address,
                    "bluetoothType" to "ble",
                    "transport" to "gatt",
                    "sessionToken" to session.token,
                    "sequence" to session.notifySequence,
                    "bytes" to value.toList(),
                ),
            )
        }

        fun newSessionToken(): String = UUID.randomUUID().toString()

        fun closeQuietly(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (_: Exception) {
            }
        }

        /**
         * Any state other than bonded or bonding, including an unknown one, reads as unbonded.
         */
        fun bondStateName(device: BluetoothDevice): String =
            when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> "bonded"
                BluetoothDevice.BOND_BONDING -> "bonding"
                else -> "unbonded"
            }

        fun bondedResult(operationId: String, device: BluetoothDevice): Map<String, Any?> =
            mapOf(
                "operationId" to operationId,
                "deviceId" to device.address,
                "bluetoothType" to "classic",
                "status" to "bonded",
                "pairState" to "bonded",
            )

        fun stringArgument(call: MethodCall, name: String): String? =
            PlatformActionHandler.argumentString(call, name)

        /**
         * Numbers are truncated and strings are trimmed. Example: 3.9 gives 3, " 42 " gives 42,
         * and "4.2" gives null.
         */
        fun argumentInt(call: MethodCall, name: String): Int? =
            when (val value = call.argument<Any>(name)) {
                is Number -> value.toInt()
                is String -> value.trim().toIntOrNull()
                else -> null
            }

        /**
         * After trimming and lower-casing, only "true" and "false" parse: "True " gives true, and
         * "yes" gives null.
         */
        fun argumentBool(call: MethodCall, name: String): Boolean? =
            when (val value = call.argument<Any>(name)) {
                is Boolean -> value
                is String -> value.trim().lowercase().toBooleanStrictOrNull()
                else -> null
            }

        /**
         * Zero, negative and unparsable values fall back to default. Example: with default 20, "0"
         * gives 20 and "15" gives 15.
         */
        fun positiveIntArgument(call: MethodCall, name: String, default: Int): Int =
            argumentInt(call, name)?.takeIf { it > 0 } ?: default

        /**
         * Sends invalid_argument itself, so a null return means the call has already been
         * answered.
         */
        fun requireStringArgument(call: MethodCall, name: String, result: MethodChannel.Result): String? {
            val value = stringArgument(call, name)
            if (value == null) result.error("invalid_argument", "$name is required", null)
            return value
        }

        fun requireContractVersion(call: MethodCall, result: MethodChannel.Result): Boolean {
            // Only 2 passes, and "2" sent as a string passes too, because argumentInt parses it.
            if (argumentInt(call, "contractVersion") == 2) return true
            result.error("bluetooth_contract_required", "contractVersion=2 is required", null)
            return false
        }

        /**
         * The value must be exactly "ble" or "classic"; "BLE" is refused.
         */
        fun requireBluetoothType(call: MethodCall, result: MethodChannel.Result): String? {
            val type = stringArgument(call, "bluetoothType")
            if (type == "ble" || type == "classic") return type
            result.error("invalid_bluetooth_type", "bluetoothType must be ble or classic", null)
            return null
        }
    }
}
