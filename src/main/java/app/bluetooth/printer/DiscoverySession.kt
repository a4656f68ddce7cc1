/*
 * Runs one Bluetooth printer discovery request, either classic or BLE, and answers the Flutter
 * method channel result at most once. BLE results pass through handleScanResult, which logs raw
 * advertising data and then hands the device to reportDevice. reportDevice filters and names the
 * device, stores it by address, and sends a found event the first time that address is seen.
 * finish and fail both go through release, which sets finished, removes pending handler callbacks,
 * stops scanning and clears the plugin's discoveryRequest. After that, every entry point returns
 * early. Classic discovery is started through startClassicDiscovery, which retries itself on the
 * plugin's main handler.
 */
package app.bluetooth.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.os.Build
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

internal class DiscoverySession(
    val plugin: BluetoothPrinterPlugin,
    val requestId: String,
    val bluetoothType: String,
    val timeout: Int,
    val contractRequested: Boolean,
    val result: MethodChannel.Result
) {
    /**
     * Set only in release; finish, fail, reportDevice and startClassicDiscovery all return early
     * once it is true.
     */
    var finished: Boolean = false
    var classicDiscovering: Boolean = false
    /**
     * Counts startDiscovery calls; startClassicDiscovery fails the session after the fourth call
     * that returns false.
     */
    var classicAttempts: Int = 0
    /**
     * release passes bleCallback to this scanner's stopScan; when it is null, no BLE scan is
     * stopped.
     */
    var bleScanner: BluetoothLeScanner? = null
    /**
     * Insertion order is kept even when an entry is replaced, so the final devices list follows
     * the order of first sighting.
     */
    val devicesByAddress: LinkedHashMap<String, Map<String, Any?>> = LinkedHashMap()
    val timeoutCallback = Runnable {
        finish("completed")
    }
    val retryCallback = Runnable {
        startClassicDiscovery()
    }
    /**
     * Created once per session so that release can stop the scan with the same callback instance.
     */
    val bleCallback = BleScanCallback(this)

    /**
     * Reads the name from three sources: the advertised name, the cached device name and, on API
     * 30 and later, the alias. A SecurityException while reading a name yields null rather than
     * aborting the log line.
     */
    private fun logScanResult(result: ScanResult) {
        val record = result.scanRecord
        val advertisedName = record?.deviceName?.let { it.trim() }
        @SuppressLint("MissingPermission")
        val cachedName = try {
            result.device.name?.let { it.trim() }
        } catch (_: SecurityException) {
            null
        }
        val alias = if (Build.VERSION.SDK_INT >= 30) {
            try {
                result.device.alias?.let { it.trim() }
            } catch (_: SecurityException) {
                null
            }
        } else {
            null
        }
        val serviceUuids = record?.serviceUuids?.let {
            it.joinToString(prefix = "[", postfix = "]") { uuid ->
                uuid.uuid.toString()
            }
        } ?: "[]"
        // Each entry prints as key=hex, with long values shortened by formatBytes.
        val manufacturerData = record?.manufacturerSpecificData?.let {
            (0 until it.size()).joinToString(prefix = "{", postfix = "}") { index ->
                "${it.keyAt(index)}=${formatBytes(it.valueAt(index))}"
            }
        } ?: "{}"
        val serviceData = record?.serviceData?.let {
            it.entries.joinToString(prefix = "{", postfix = "}") { entry ->
                "${entry.key.uuid}=${formatBytes(entry.value)}"
            }
        } ?: "{}"
        Log.i(
            "BluetoothPrinter",
            "[Bluetooth][BLE][scan][raw] found device: advertisedName=${quoteForLog(advertisedName)}" +
                ", cachedName=${quoteForLog(cachedName)}" +
                ", alias=${quoteForLog(alias)}" +
                ", deviceId=${result.device.address}" +
                ", rssi=${result.rssi}" +
                ", serviceUuids=$serviceUuids" +
                ", manufacturerData=$manufacturerData" +
                ", serviceData=$serviceData"
        )
    }

    /**
     * A device is dropped in these cases: the session has finished; a non-classic device has no
     * address; a classic search sees an LE-only device or a name with a BLE suffix; or no usable
     * name is found.
     */
    fun reportDevice(device: BluetoothDevice, rssi: Int?, advertisedName: String?) {
        if (finished) return
        val kind = bluetoothType
        if (kind != "classic" && device.address.isNullOrEmpty()) return
        @SuppressLint("MissingPermission")
        val cachedName = try {
            device.name?.let { it.trim() }
        } catch (_: SecurityException) {
            null
        }
        val alias = if (Build.VERSION.SDK_INT >= 30) {
            try {
                device.alias?.let { it.trim() }
            } catch (_: SecurityException) {
                null
            }
        } else {
            null
        }
        if (kind == "classic") {
            // Skip LE-only devices and names that mark a BLE variant
            if (device.type == BluetoothDevice.DEVICE_TYPE_LE) return
            // Example: the cached name "Printer_BLE" lowercases to "printer_ble", which ends in
            // "_ble", so a classic search skips the device.
            if (cachedName != null && cachedName.trim().lowercase(Locale.ROOT).run {
                    endsWith("-ble") || endsWith("_ble") || endsWith(" ble")
                }
            ) return
        }
        // First name that is neither blank nor a placeholder
        val resolvedName = listOf(advertisedName, cachedName, alias)
            .asSequence()
            .mapNotNull { value ->
                value?.let { it.trim() }
            }
            .firstOrNull { value ->
                value
                    .replace(Regex("\\s+"), " ")
                    .lowercase(Locale.ROOT)
                    .let { it.isNotEmpty() && it !in DeviceNameFilter.unknownNames }
            } ?: return

        // Whitespace is collapsed before comparing, so "Unknown   Device" becomes "unknown
        // device". Unlike the filter above, a match here drops the whole device instead of trying
        // the next name.
        val normalizedName = resolvedName.trim()
            .replace(Regex("\\s+"), " ")
            .lowercase(Locale.ROOT)
        if (normalizedName.isEmpty() || normalizedName in setOf(
                "unknown",
                "unknown bluetooth device",
                "unknown device",
                "\u672a\u77e5\u84dd\u7259\u8bbe\u5907",
                "\u672a\u77e5\u8bbe\u5907"
            )
        ) return
        // The id is the address with a bt- prefix, for example bt-AA:BB:CC:DD:EE:FF.
        val id = "bt-${device.address}"
        // Bonded devices are reported as paired with stableAfterBond, and all others with
        // sessionOnly. Classic devices get the default-standard-spp profile id; BLE devices get
        // null.
        val data = mapOf(
            "id" to id,
            "deviceId" to device.address,
            "address" to device.address,
            "name" to resolvedName,
            "status" to "disconnected",
            "bluetoothType" to kind,
            "rssi" to rssi?.toInt(),
            "paired" to (BluetoothPrinterPlugin.bondStateName(device) == "bonded"),
            "pairState" to BluetoothPrinterPlugin.bondStateName(device),
            "addressStability" to if (BluetoothPrinterPlugin.bondStateName(device) == "bonded") {
                "stableAfterBond"
            } else {
                "sessionOnly"
            },
            "profileId" to if (kind == "classic") "default-standard-spp" else null,
            "classificationSource" to "android_bluetooth",
            "classificationConfidence" to "candidate"
        )
        val addressKey = device.address ?: return
        // put returns the earlier entry for this address. A repeat sighting therefore replaces the
        // stored data, for example a new rssi, but sends no second found event.
        if (devicesByAddress.put(addressKey, data) !== null) return
        // The requestId is added so that listeners can match the event to this discovery request.
        val event = data + ("requestId" to requestId)
        plugin.sendEvent("onBluetoothPrinterFound", event)
    }

    /**
     * Releases scanning first, then sends a state event carrying the status, then answers the
     * channel result with the devices collected so far.
     */
    fun finish(status: String) {
        if (finished) return
        val type = bluetoothType
        release()
        plugin.sendEvent(
            "onBluetoothDiscoveryState",
            mapOf(
                "requestId" to requestId,
                "bluetoothType" to type,
                "state" to status
            )
        )
        // Example: a completed run with timeout 800 gives partial true; timeout 5000 gives false.
        val partial = status == "completed" && timeout <= 1000
        val data = mapOf(
            "requestId" to requestId,
            "bluetoothType" to type,
            "status" to status,
            "partial" to partial,
            "devices" to devicesByAddress.values.toList()
        )
        // Contract callers get the full status map; others get only a success status and the
        // devices.
        if (contractRequested) {
            result.success(data)
        } else {
            result.success(
                mapOf(
                    "status" to "success",
                    "devices" to devicesByAddress.values.toList()
                )
            )
        }
    }

    /**
     * Answers the channel with an error carrying the request id and type. Unlike finish, it sends
     * no state event and returns no devices.
     */
    fun fail(errorCode: String, message: String) {
        if (finished) return
        release()
        result.error(
            errorCode,
            message,
            mapOf(
                "requestId" to requestId,
                "bluetoothType" to bluetoothType
            )
        )
    }

    @SuppressLint("MissingPermission")
    private fun release() {
        // Set before anything else, so scan callbacks that arrive while scanning is being stopped
        // hit the early returns.
        finished = true
        // Removing both runnables keeps a pending timeout or retry from running after the session
        // has ended.
        plugin.mainHandler.run {
            removeCallbacks(timeoutCallback)
            removeCallbacks(retryCallback)
        }
        // Exceptions from stopping the scan are ignored, so the request slot below is still
        // cleared.
        try {
            if (bluetoothType == "ble") {
                bleScanner?.stopScan(bleCallback)
            } else if (classicDiscovering) {
                plugin.getAdapter()?.cancelDiscovery()
            }
        } catch (_: Exception) {
        }
        // Cleared only while this session is still the plugin's current one, so a newer session is
        // left in place.
        if (plugin.discoveryRequest === this) plugin.discoveryRequest = null
    }

    /**
     * Trace: attempts 1 to 3 that return false each log a warning and repost retryCallback after
     * 300 ms. A fourth false fails the session, and any exception fails it at once.
     */
    @SuppressLint("MissingPermission")
    fun startClassicDiscovery() {
        // The finished check stops a queued retry after the session has ended; classicDiscovering
        // prevents a second start after one has succeeded.
        if (finished || bluetoothType != "classic" || classicDiscovering) return
        val adapter = plugin.getAdapter()
        if (adapter == null) {
            fail("bluetooth_unavailable", "Bluetooth is unavailable")
            return
        }
        classicAttempts++
        val started = try {
            adapter.startDiscovery()
        } catch (e: SecurityException) {
            fail("bluetooth_permission_denied", e.message ?: "Bluetooth permission denied")
            return
        } catch (e: Exception) {
            fail("bluetooth_discovery_failed", e.message ?: "Classic discovery could not start")
            return
        }
        if (started) {
            classicDiscovering = true
            Log.i(
                "BluetoothPrinter",
                "[Bluetooth][Classic][scan] started after $classicAttempts attempt(s)"
            )
            return
        }
        if (classicAttempts < 4) {
            Log.w(
                "BluetoothPrinter",
                "[Bluetooth][Classic][scan] start returned false; retry=$classicAttempts/4"
            )
            plugin.mainHandler.postDelayed(retryCallback, 300)
        } else {
            fail("bluetooth_discovery_failed", "Classic discovery could not start")
        }
    }

    /**
     * quoteForLog turns null, or text that is empty after trimming, into <null>; "A\tB" becomes "A
     * B" in quotes. formatBytes on a 70-byte array gives 128 hex characters followed by ...(70
     * bytes).
     */
    companion object {
        // Hex dump of at most the first 64 bytes
        fun formatBytes(bytes: ByteArray): String = bytes.take(64).joinToString("") { byte ->
            "%02x".format(byte)
        } + if (bytes.size > 64) "...(${bytes.size} bytes)" else ""

        // Collapses line breaks and quotes the value for a single log line
        fun quoteForLog(value: String?): String = value
            ?.replace(Regex("[\\t\\n\\r]+"), " ")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { "\"$it\"" }
            ?: "<null>"

        /**
         * A logging exception is caught and only logged as a warning, so the device still reaches
         * reportDevice together with its advertised name.
         */
        fun handleScanResult(discovery: DiscoverySession, result: ScanResult) {
            try {
                discovery.logScanResult(result)
            } catch (e: Exception) {
                Log.w(
                    "BluetoothPrinter",
                    "[Bluetooth][BLE][scan][raw] detail logging failed: deviceId=${result.device.address}, rssi=${result.rssi}",
                    e
                )
            }
            discovery.reportDevice(result.device, result.rssi, result.scanRecord?.deviceName)
        }
    }
}
