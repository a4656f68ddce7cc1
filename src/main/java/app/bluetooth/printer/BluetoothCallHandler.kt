/*
 * Runs one Flutter method-channel call in one of six branches, chosen by kind: start a device
 * discovery, start classic pairing, submit a pairing PIN, connect, write print bytes, or run a
 * wrapped action through plugin.withBluetoothEnabled. Each branch checks its arguments with
 * BluetoothPrinterPlugin's static helpers. It stops at the first failed check. Long-running work
 * is stored in shared plugin fields (discoveryRequest, pairingOperation, connectOperation,
 * writeJob), where a later call can find, replace or cancel it. Timeout runnables for discovery,
 * pairing, BLE connect and writes are posted on plugin.mainHandler. The handler is itself a () ->
 * Unit, so it runs when invoked.
 */
package app.bluetooth.printer

import ads.amps.bridge.ActionTask
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

// Runs one plugin method call; kind 5 wraps an action in withBluetoothEnabled.
class BluetoothCallHandler private constructor(
    val kind: Int,
    val plugin: BluetoothPrinterPlugin,
    val payload: Any,
    val result: MethodChannel.Result,
) : () -> Unit {
    /**
     * Builds a handler for one of the argument-driven branches: the MethodCall becomes the
     * payload, and kind selects the branch in invoke.
     */
    constructor(
        plugin: BluetoothPrinterPlugin,
        call: MethodCall,
        result: MethodChannel.Result,
        kind: Int
    ) : this(kind, plugin, call, result)

    /**
     * Here the payload is a lambda rather than a MethodCall, so only invoke's else branch may cast
     * it, and kind must not be 0 to 4.
     */
    constructor(
        plugin: BluetoothPrinterPlugin,
        result: MethodChannel.Result,
        action: () -> Unit
    ) : this(5, plugin, action, result)

    /**
     * Branches that create a DiscoverySession, PendingOperation, ConnectOperation or
     * BluetoothWriteJob hand result to that object. After that, they report errors through its
     * fail method instead of calling result.error directly.
     */
    override fun invoke() {
        when (kind) {
            // Discovery. A call without contractVersion is treated as legacy: the transport is
            // forced to ble and bluetoothType is never read.
            0 -> {
                val call = payload as MethodCall
                val contractRequested = BluetoothPrinterPlugin.argumentInt(call, "contractVersion") != null
                // A false return from requireContractVersion ends the branch with no further reply
                // from this code.
                if (contractRequested && !BluetoothPrinterPlugin.requireContractVersion(call, result)) return
                val transport =
                    if (contractRequested) {
                        BluetoothPrinterPlugin.stringArgument(call, "bluetoothType")
                    } else {
                        "ble"
                    }
                // Under the contract, a missing or unknown bluetoothType is rejected. The
                // comparison is case-sensitive, so "BLE" fails.
                if (transport == null || transport != "ble" && transport != "classic") {
                    result.error("invalid_bluetooth_type", "bluetoothType must be ble or classic", null)
                    return
                }

                // Without a requestId, one is built from System.nanoTime, so the state events
                // still carry an id, for example legacy-discovery-123456789.
                val requestId =
                    BluetoothPrinterPlugin.stringArgument(call, "requestId") ?: "legacy-discovery-${System.nanoTime()}"
                // timeoutMs defaults to 20000 ms. includePaired defaults to true, so bonded
                // classic devices are reported unless the caller passes false.
                val timeoutMs = BluetoothPrinterPlugin.positiveIntArgument(call, "timeoutMs", 20000)
                val includePaired = BluetoothPrinterPlugin.argumentBool(call, "includePaired") ?: true
                // result.error returns Unit, so return result.error(...) replies and leaves invoke
                // in one expression.
                val adapter =
                    plugin.getAdapter() ?: return result.error(
                        "bluetooth_unavailable",
                        "Bluetooth is unavailable",
                        null
                    )
                if (!adapter.isEnabled) return result.error(
                    "bluetooth_disabled",
                    "Bluetooth is disabled",
                    null
                )

                // Only one discovery is tracked. Any previous session is finished with reason
                // stopped before the new one takes plugin.discoveryRequest.
                plugin.discoveryRequest?.finish("stopped")
                val discovery = DiscoverySession(
                    plugin = plugin,
                    requestId = requestId,
                    bluetoothType = transport,
                    timeout = timeoutMs,
                    contractRequested = contractRequested,
                    result = result
                )
                plugin.discoveryRequest = discovery
                val stateMap = mapOf(
                    "requestId" to requestId,
                    "bluetoothType" to transport,
                    "state" to "scanning"
                )
                // The scanning state is sent before the scan starts, so a failure in the try block
                // below comes after this event.
                plugin.sendEvent("onBluetoothDiscoveryState", stateMap)

                try {
                    if (transport == "classic") {
                        if (includePaired) {
                            // Bonded devices are reported at once, with null for both remaining
                            // arguments, before any discovery result arrives.
                            adapter.bondedDevices?.forEach { discovery.reportDevice(it, null, null) }
                        }
                        // For classic, the timeout callback is scheduled before
                        // startClassicDiscovery. It is already pending even if that call throws
                        // into the catch blocks below.
                        discovery.plugin.mainHandler.postDelayed(
                            discovery.timeoutCallback,
                            discovery.timeout.toLong()
                        )
                        discovery.startClassicDiscovery()
                        return
                    }
                    // A null LE scanner fails the session as unavailable instead of throwing.
                    val scanner =
                        adapter.bluetoothLeScanner
                    if (scanner == null) {
                        discovery.fail("bluetooth_unavailable", "BLE scanner is unavailable")
                        return
                    }
                    discovery.bleScanner = scanner
                    // Low-latency mode, all-matches callbacks, aggressive matching and a zero
                    // report delay ask for each advertisement to reach bleCallback as it is seen,
                    // not batched.
                    val scanSettingsBuilder = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setReportDelay(0L)
                    // setLegacy and setPhy exist only from API 26 (O). On older versions the
                    // builder keeps its defaults for both.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        scanSettingsBuilder
                            .setLegacy(false)
                            .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                    }
                    val settings = scanSettingsBuilder.build()
                    Log.i(
                        "BluetoothPrinter",
                        "[Bluetooth][BLE][scan] start: mode=lowLatency, legacyOnly=false, phy=allSupported, timeoutMs=$timeoutMs"
                    )
                    // Passing null as the filter list starts the scan with no scan filters.
                    scanner.startScan(null, settings, discovery.bleCallback)
                    // For BLE the timeout is posted only after startScan returns. If startScan
                    // throws, the catch blocks run with no timeout pending.
                    plugin.mainHandler.postDelayed(discovery.timeoutCallback, timeoutMs.toLong())
                } catch (error: SecurityException) {
                    discovery.fail(
                        "bluetooth_permission_denied",
                        error.message ?: "Bluetooth permission denied"
                    )
                } catch (error: Exception) {
                    discovery.fail(
                        "bluetooth_discovery_failed",
                        error.message ?: "Bluetooth discovery failed"
                    )
                }
            }

            // Classic pairing. Unlike discovery and connect, this branch always requires the
            // contract version.
            1 -> {
                val call = payload as MethodCall
                if (!BluetoothPrinterPlugin.requireContractVersion(call, result)) return
                val transport = BluetoothPrinterPlugin.requireBluetoothType(call, result)
                    ?: return
                // BLE has no bonding step here. The call succeeds with status noop and pairState
                // unpaired, and missing ids become empty strings instead of errors.
                if (transport != "classic") {
                    val operationId = BluetoothPrinterPlugin.stringArgument(call, "operationId").orEmpty()
                    val operationMap = mapOf(
                        "operationId" to operationId,
                        "deviceId" to BluetoothPrinterPlugin.stringArgument(call, "deviceId").orEmpty(),
                        "bluetoothType" to transport,
                        "status" to "noop",
                        "pairState" to "unpaired"
                    )
                    result.success(operationMap)
                    return
                }

                // Only on the classic path is operationId mandatory.
                val actualOperationId =
                    BluetoothPrinterPlugin.requireStringArgument(call, "operationId", result)
                        ?: return
                val device = plugin.resolveRemoteDevice(call, result) ?: return
                // An already bonded device is answered at once with bondedResult, and no pairing
                // operation is created or replaced.
                if (BluetoothPrinterPlugin.bondStateName(device) == "bonded") {
                    result.success(BluetoothPrinterPlugin.bondedResult(actualOperationId, device))
                    return
                }

                // Any previous pairing is cancelled with false before the new one takes the single
                // pairingOperation slot.
                plugin.pairingOperation?.cancel(false)
                // The default pairing timeout is 45_000 ms.
                val timeoutMs = BluetoothPrinterPlugin.positiveIntArgument(call, "timeoutMs", 45_000)
                val operation = PendingOperation(
                    plugin,
                    actualOperationId,
                    device,
                    timeoutMs,
                    result
                )
                plugin.pairingOperation = operation

                val pairingStateMap = mapOf(
                    "operationId" to actualOperationId,
                    "deviceId" to device.address,
                    "bluetoothType" to "classic",
                    "pairState" to "bonding"
                )
                // The bonding event is sent before createBond, so a listener can see bonding
                // followed by a failure from the same operation.
                plugin.sendEvent("onBluetoothPrinterPairState", pairingStateMap)

                try {
                    // A false return from createBond means the request did not start. The
                    // operation fails and no timeout is posted.
                    if (!device.createBond()) {
                        operation.fail(
                            "bluetooth_pairing_failed",
                            "Could not start Bluetooth pairing"
                        )
                        return
                    }
                    // The timeout is posted only after createBond succeeds. result is not answered
                    // in this branch; the operation keeps it.
                    plugin.mainHandler.postDelayed(operation.timeoutTask, timeoutMs.toLong())
                } catch (error: SecurityException) {
                    operation.fail(
                        "bluetooth_permission_denied",
                        error.message ?: "Bluetooth permission denied"
                    )
                } catch (error: Exception) {
                    operation.fail(
                        "bluetooth_pairing_failed",
                        error.message ?: "Bluetooth pairing failed"
                    )
                }
            }

            // PIN submission for the active classic pairing. It needs no new timeout and creates
            // no new operation.
            2 -> {
                val call = payload as MethodCall
                if (!BluetoothPrinterPlugin.requireContractVersion(call, result)) return
                val operationId =
                    BluetoothPrinterPlugin.requireStringArgument(call, "operationId", result) ?: return
                val pin = BluetoothPrinterPlugin.requireStringArgument(call, "pin", result) ?: return
                val operation = plugin.pairingOperation
                // The operationId must match the current pairingOperation, so a PIN sent for a
                // pairing that has been replaced is refused.
                if (operation == null || operation.operationId != operationId) {
                    result.error("bluetooth_pairing_not_found", "No active pairing operation", null)
                    return
                }
                val device = operation.device
                try {
                    // The PIN is sent as its UTF-8 bytes: "0000" becomes four 0x30 bytes. A false
                    // return is reported as an auth error, and the pairing operation stays in
                    // place.
                    if (!device.setPin(pin.toByteArray(Charsets.UTF_8))) {
                        result.error(
                            "bluetooth_pairing_auth_failed",
                            "Bluetooth rejected the pairing PIN",
                            null
                        )
                        return
                    }
                } catch (error: SecurityException) {
                    result.error("bluetooth_permission_denied", error.message, null)
                    return
                } catch (error: Exception) {
                    result.error("bluetooth_pairing_auth_failed", error.message, null)
                    return
                }
                try {
                    // setPairingConfirmation(true) is called reflectively after the PIN is
                    // accepted. Any exception is swallowed and does not change the reply.
                    device.javaClass.getMethod("setPairingConfirmation", Boolean::class.java)
                        .invoke(device, true)
                } catch (_: Exception) {
                    // Best effort; failures are ignored.
                }
                try {
                    // The status submitted means only that the PIN was passed to the device, not
                    // that the device is bonded.
                    result.success(
                        mapOf(
                            "operationId" to operationId,
                            "deviceId" to device.address,
                            "bluetoothType" to "classic",
                            "status" to "submitted"
                        )
                    )
                } catch (error: SecurityException) {
                    result.error("bluetooth_permission_denied", error.message, null)
                } catch (error: Exception) {
                    result.error("bluetooth_pairing_auth_failed", error.message, null)
                }
            }

            // Connect. As in discovery, a call without contractVersion is treated as legacy BLE.
            3 -> {
                val call = payload as MethodCall
                val contractRequested = BluetoothPrinterPlugin.argumentInt(call, "contractVersion") != null
                if (contractRequested && !BluetoothPrinterPlugin.requireContractVersion(call, result)) return
                val transport =
                    if (contractRequested) {
                        // Under the contract, a null from requireBluetoothType returns from invoke
                        // at once.
                        BluetoothPrinterPlugin.requireBluetoothType(call, result) ?: return
                    } else {
                        "ble"
                    }
                if (transport == "classic" && !contractRequested) {
                    result.error(
                        "bluetooth_contract_required",
                        "Classic transport requires contractVersion=2",
                        null
                    )
                    return
                }
                // Without an operationId, one is built from System.nanoTime, for example
                // legacy-connect-123456789.
                val operationId = BluetoothPrinterPlugin.stringArgument(call, "operationId")
                    ?: "legacy-connect-${System.nanoTime()}"
                // The device is resolved before the adapter check, so a bad device id is reported
                // ahead of a disabled adapter.
                val device = plugin.resolveRemoteDevice(call, result) ?: return
                val adapter = plugin.getAdapter()
                if (adapter == null || !adapter.isEnabled) {
                    result.error(
                        "bluetooth_disabled",
                        "Bluetooth is disabled",
                        null
                    )
                    return
                }

                // Before a new connect starts, every other activity is torn down in this order:
                // discovery, pending pairing, the current connect operation (forced disconnect),
                // then the session.
                plugin.discoveryRequest?.finish("stopped")
                plugin.pairingOperation?.cancel(false)
                plugin.connectOperation?.close("bluetooth_connect_replaced", replyError = true)
                plugin.disconnectSession("replaced")
                // profileId defaults to default-standard-spp, and operationTimeoutMs defaults to
                // 10000 ms.
                val profileId = BluetoothPrinterPlugin.stringArgument(call, "profileId") ?: "default-standard-spp"
                val timeoutMs =
                    BluetoothPrinterPlugin.positiveIntArgument(call, "operationTimeoutMs", 10000)
                // The new operation is created only after all four teardown steps, so
                // plugin.connectOperation never points at the old attempt while the new one runs.
                val operation = ConnectOperation(
                    plugin = plugin,
                    operationId = operationId,
                    device = device,
                    bluetoothType = transport,
                    profileId = profileId,
                    timeout = timeoutMs,
                    result = result
                )
                plugin.connectOperation = operation
                // The connecting state is announced before the transport-specific attempt starts.
                plugin.sendConnectionState(operation, "connecting", null)

                try {
                    if (transport == "classic") {
                        // Classic connect is handed entirely to plugin.connectClassic, and this
                        // branch posts no timeout for it.
                        plugin.connectClassic(operation)
                    } else {
                        // The GATT callback handler is given this operation, so its callbacks act
                        // on this attempt rather than on whatever plugin.connectOperation holds
                        // later.
                        val dispatcher = GattCallbackHandler(plugin, operation)
                        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces
                        // LE on dual-mode devices. The returned BluetoothGatt is stored on the
                        // operation.
                        operation.gatt = device.connectGatt(
                            plugin.activity,
                            false,
                            dispatcher,
                            BluetoothDevice.TRANSPORT_LE
                        )
                        // The BLE timeout is posted only after connectGatt returns without
                        // throwing.
                        plugin.mainHandler.postDelayed(operation.timeoutTask, timeoutMs.toLong())
                    }
                } catch (error: SecurityException) {
                    operation.fail(
                        "bluetooth_permission_denied",
                        error.message ?: "Bluetooth permission denied"
                    )
                } catch (error: Exception) {
                    operation.fail(
                        "bluetooth_connect_failed",
                        error.message ?: "Bluetooth connection failed"
                    )
                }
            }

            // Print write. Both checks below call requireContractVersion, so a valid contract
            // version is needed whether or not the argument is present.
            4 -> {
                val call = payload as MethodCall
                val versioned = BluetoothPrinterPlugin.argumentInt(call, "contractVersion") != null
                if (!versioned && !BluetoothPrinterPlugin.requireContractVersion(
                        call,
                        result
                    )
                ) return
                if (versioned && !BluetoothPrinterPlugin.requireContractVersion(call, result)) return
                // The session is read once before validation. Every later check and the job use
                // this same snapshot.
                val currentSession = plugin.session
                val transport =
                    BluetoothPrinterPlugin.requireBluetoothType(call, result) ?: return
                val deviceId =
                    BluetoothPrinterPlugin.requireStringArgument(call, "deviceId", result) ?: return
                val expectedToken = BluetoothPrinterPlugin.requireStringArgument(call, "expectedSessionToken", result)
                    ?: return
                val jobId =
                    BluetoothPrinterPlugin.requireStringArgument(call, "jobId", result) ?: return
                // bytes may arrive as a ByteArray, an IntArray or a List of numbers. Ints keep
                // their low 8 bits, so 300 becomes 44, and non-number list items become 0.
                val bytes = when (val raw = call.argument<Any>("bytes")) {
                    is ByteArray -> raw
                    is IntArray -> ByteArray(raw.size) { raw[it].toByte() }
                    is List<*> -> ByteArray(raw.size) { (raw[it] as? Number)?.toInt()?.toByte() ?: 0 }
                    else -> null
                }
                if (bytes == null || bytes.isEmpty()) {
                    result.error("invalid_print_payload", "Print data is empty", null)
                    return
                }
                // A missing session, a different transport or a different device address counts as
                // not connected. The error details carry the jobId and retrySafe true.
                if (currentSession == null || currentSession.type != transport || currentSession.device.address != deviceId) {
                    val code =
                        if (transport == "classic") "spp_not_connected" else "bluetooth_not_connected"
                    result.error(code, "The Bluetooth session is not connected", mapOf("jobId" to jobId, "retrySafe" to true))
                    return
                }
                // If the device matches but the token differs, the caller holds an older session.
                if (currentSession.token != expectedToken) {
                    result.error("bluetooth_stale_session", "The Bluetooth session token is stale", mapOf("jobId" to jobId, "retrySafe" to true))
                    return
                }
                // Only one write job runs at a time; a second call is refused, not queued.
                if (plugin.writeJob != null) {
                    result.error("bluetooth_busy", "Another Bluetooth write is active", null)
                    return
                }

                // chunkIndex is stored as jobIndex. totalBytes defaults to the payload length, and
                // chunkCount defaults to 1.
                val generation = BluetoothPrinterPlugin.positiveIntArgument(call, "chunkIndex", 1)
                val expectedTotalBytes = BluetoothPrinterPlugin.positiveIntArgument(call, "totalBytes", bytes.size)
                val expectedChunkCount = BluetoothPrinterPlugin.positiveIntArgument(call, "chunkCount", 1)
                // writeProfile falls back to writeMode, then to default. writeMode is also read
                // again, lowercased, as an explicit override for the write type.
                val writeProfile = BluetoothPrinterPlugin.stringArgument(call, "writeProfile")
                    ?: BluetoothPrinterPlugin.stringArgument(call, "writeMode") ?: "default"
                val explicitMode = BluetoothPrinterPlugin.stringArgument(call, "writeMode")?.lowercase(Locale.ROOT)
                val preferredCharacteristic = currentSession.preferredCharacteristic
                // An explicit writeMode wins, then preferWriteNoResponse. Otherwise classic gives
                // false, and BLE gives true when there is no preferred characteristic or it
                // supports write without response. For example, BLE with a characteristic lacking
                // PROPERTY_WRITE_NO_RESPONSE gives false.
                val withoutResponse =
                    when (explicitMode) {
                        "with_response", "response", "withresponse" -> false
                        "no_response", "withoutresponse", "without_response", "noresponse" -> true
                        else -> {
                            val preferred = BluetoothPrinterPlugin.argumentBool(call, "preferWriteNoResponse")
                            if (preferred != null) {
                                preferred
                            } else {
                                currentSession.type == "ble" &&
                                    (
                                        preferredCharacteristic == null ||
                                            (preferredCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                                        )
                            }
                        }
                    }
                // Negative delays are clamped to 0. jobTimeoutMs defaults to 180_000 ms.
                val interChunkDelayMs = (BluetoothPrinterPlugin.argumentInt(call, "interChunkDelayMs") ?: 0).coerceAtLeast(0)
                val timeoutMs = BluetoothPrinterPlugin.positiveIntArgument(call, "jobTimeoutMs", 180_000)

                val job = BluetoothWriteJob(
                    plugin = plugin,
                    session = currentSession,
                    jobId = jobId,
                    jobIndex = generation,
                    data = bytes,
                    totalBytes = expectedTotalBytes,
                    chunkCount = expectedChunkCount,
                    writeProfile = writeProfile,
                    preferNoResponse = withoutResponse,
                    interChunkDelayMs = interChunkDelayMs,
                    timeoutMs = timeoutMs,
                    result = result
                )
                // The job is registered and its timeout posted before any chunking, so the timeout
                // also covers setup and the first send.
                plugin.writeJob = job
                plugin.mainHandler.postDelayed(
                    job.timeoutRunnable,
                    timeoutMs.toLong()
                )
                var chunks: List<ByteArray> = emptyList()
                // On classic, the classicDlrleV4 profile splits the payload into 100-byte chunks
                // with a 100 ms delay. Any other profile sends the whole payload as one chunk with
                // no delay. For example, 250 bytes under classicDlrleV4 give chunks of 100, 100
                // and 50.
                if (currentSession.type == "classic") {
                    val dlrle = writeProfile.equals("classicDlrleV4", ignoreCase = true)
                    val chunkSize = if (dlrle) 100 else bytes.size.coerceAtLeast(1)
                    val delayMs = if (dlrle) 100L else 0L
                    if (chunkSize <= 0) {
                        throw IllegalArgumentException("chunkSize must be positive")
                    }
                    if (bytes.isNotEmpty()) {
                        // The list capacity is the ceiling of size over chunkSize: 250 bytes with
                        // chunkSize 100 give (250 + 99) / 100 = 3.
                        val list = ArrayList<ByteArray>((bytes.size + chunkSize - 1) / chunkSize)
                        chunks = list
                        var start = 0
                        while (start < bytes.size) {
                            val end = minOf(bytes.size, start + chunkSize)
                            list.add(bytes.copyOfRange(start, end))
                            start = end
                        }
                    }
                    // ClassicPlan carries the chunks, chunk size and delay to the executor task,
                    // and the same chunks and size are also set on the job.
                    val spec = ClassicPlan(
                        chunks,
                        chunkSize,
                        delayMs
                    )
                    job.chunks = chunks
                    job.chunkSize = chunkSize
                    // The classic write runs on writeExecutor, off the main thread. Its future is
                    // kept on the job as pendingTask.
                    job.pendingTask = plugin.writeExecutor.submit(ActionTask(13, spec, job, plugin))
                } else {
                    // On BLE, queryState is first set from the profile name alone. It is narrowed
                    // below once the write type is known.
                    val queryState = writeProfile.equals("queryState", ignoreCase = true)
                    job.useQueryState = queryState
                    // If pickCharacteristic finds nothing or the session has no GATT connection,
                    // the job fails instead of sending.
                    val characteristic = job.pickCharacteristic()
                    if (characteristic != null && currentSession.gatt != null) {
                        val preferred = preferredCharacteristic != null
                        val canWrite = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        // No-response writes need a preferred characteristic on the session, plus
                        // one of three things: a request for them, the queryState profile, or a
                        // characteristic lacking PROPERTY_WRITE. Without a preferred
                        // characteristic this is false, even if withoutResponse was true.
                        val noResponse = preferred && (withoutResponse || queryState || !canWrite)
                        job.withoutResponse = noResponse
                        job.useQueryState = queryState && noResponse
                        val maxChunkSize = currentSession.maxChunkSize
                        val mtu = currentSession.mtu
                        // Outside gpm220, the chunk size is the MTU minus the 3-byte ATT header,
                        // clamped to 20..512, and an MTU of 3 or less counts as 185. gpm220 uses a
                        // fixed 182. For example, MTU 247 gives 244, MTU 23 gives 20 and MTU 0
                        // gives 182.
                        val profileChunkSize =
                            if (!writeProfile.equals("gpm220", ignoreCase = true)) {
                                ((if (mtu <= 3) 185 else mtu) - 3).coerceIn(20, 512)
                            } else {
                                182
                            }
                        // The session's maxChunkSize caps the profile size. For example,
                        // maxChunkSize 100 with MTU 247 gives 100.
                        val chunkSize =
                            if (maxChunkSize != null) minOf(maxChunkSize.toInt(), profileChunkSize) else profileChunkSize
                        job.chunkSize = chunkSize
                        if (chunkSize <= 0) {
                            throw IllegalArgumentException("chunkSize must be positive")
                        }
                        if (bytes.isNotEmpty()) {
                            // The split matches the classic path: fixed-size slices, with a
                            // shorter last slice.
                            val list = ArrayList<ByteArray>((bytes.size + chunkSize - 1) / chunkSize)
                            chunks = list
                            var start = 0
                            while (start < bytes.size) {
                                val end = minOf(bytes.size, start + chunkSize)
                                list.add(bytes.copyOfRange(start, end))
                                start = end
                            }
                        }
                        job.chunks = chunks
                        // Credit-based flow control needs no-response writes, a flow-control
                        // characteristic, and the noResponse or flowControl profile. It starts
                        // with 3 credits.
                        val flowControl = job.withoutResponse && currentSession.flowControlCharacteristic != null && (
                                writeProfile.equals("noResponse", ignoreCase = true) ||
                                    writeProfile.equals("flowControl", ignoreCase = true))
                        job.flowControl = flowControl
                        job.credits = if (flowControl) 3 else 0
                        // reportedChunkSize starts equal to the chosen chunkSize.
                        job.reportedChunkSize = job.chunkSize
                        // queryState mode starts with an empty window and sends a state query
                        // instead of data. Otherwise the first chunk is sent at once from this
                        // call.
                        if (job.useQueryState) {
                            job.remainingWindow = 0
                            job.sendQueryState()
                        } else job.sendNext()
                    } else {
                        // This fails through the job, which holds result and has its timeout
                        // already posted.
                        job.fail(
                            "bluetooth_characteristic_not_found",
                            "No writable GATT characteristic"
                        )
                    }
                }
            }

            else -> plugin.withBluetoothEnabled(result, payload as () -> Unit)
        }
    }
}
