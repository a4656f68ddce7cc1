/*
 * Dispatches Bluetooth broadcasts by action to the plugin's shared operation fields:
 * discoveryRequest, pairingOperation, connectOperation and writeJob. Discovery-finished and
 * device-found intents drive the discovery request. Pairing-request and bond-state intents first
 * send an event to the listener, and a bond-state intent then ends the pairing operation once the
 * device is bonded or rejected. When the adapter is turning off or off, each of those operations
 * is ended in a fixed order, the session is torn down and one error event is sent. A null intent,
 * or any action not listed here, has no effect.
 */
package app.bluetooth.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Routes adapter and device broadcasts to the plugin's current discovery, pairing or connect
 * operation. Events for a device other than the pairing operation's device are ignored.
 */
internal class BluetoothEventReceiver(
    private val manager: BluetoothPrinterPlugin,
) : BroadcastReceiver() {
    /**
     * A null intent gives a null action, which matches no branch, so the call does nothing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                manager.discoveryRequest?.also { request ->
                    if (!request.finished && request.bluetoothType == "classic" && request.classicDiscovering) {
                        // A missing adapter makes the left side null, and null == true is false. A
                        // missing adapter therefore counts as not discovering, and the request
                        // completes.
                        val discovering = request.plugin.getAdapter()?.isDiscovering == true
                        if (!discovering) {
                            request.finish("completed")
                        }
                    }
                }
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // An intent without EXTRA_STATE gives BluetoothAdapter.ERROR, which is neither off
                // state, so nothing is torn down.
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR,
                )
                if (state == BluetoothAdapter.STATE_OFF ||
                    state == BluetoothAdapter.STATE_TURNING_OFF
                ) {
                    // Discovery, pairing and connect are each ended and then their field is
                    // nulled, so a later off broadcast finds none of them left to end. Discovery
                    // ends as failed and pairing is cancelled with false. The write job and
                    // session are then ended with the same code before the single error event goes
                    // out.
                    manager.discoveryRequest?.finish("failed")
                    manager.discoveryRequest = null
                    manager.pairingOperation?.cancel(false)
                    manager.pairingOperation = null
                    manager.connectOperation?.fail(
                        "bluetooth_disabled",
                        "Bluetooth was disabled",
                    )
                    manager.connectOperation = null
                    manager.writeJob?.cancel(
                        "bluetooth_disabled",
                        true,
                    )
                    manager.disconnectSession("bluetooth_disabled")
                    // platformState passes the raw adapter state, so the listener can tell
                    // STATE_TURNING_OFF from STATE_OFF; both cases are marked retryable.
                    manager.sendEvent(
                        "onBluetoothPrinterError",
                        mapOf(
                            "code" to "bluetooth_disabled",
                            "message" to "Bluetooth was disabled",
                            "platformState" to state,
                            "retryable" to true,
                        ),
                    )
                }
            }
            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                val device = manager.extractDevice(intent) ?: return
                // Without an active pairing operation no PIN event is sent.
                val operation = manager.pairingOperation ?: return
                if (operation.device.address != device.address) return
                manager.sendEvent(
                    "onBluetoothPrinterPinRequired",
                    mapOf(
                        "operationId" to operation.operationId,
                        "deviceId" to device.address,
                        "bluetoothType" to "classic",
                        "promptKind" to "pin",
                    ),
                )
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val device = manager.extractDevice(intent) ?: return
                val state = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR,
                )
                // Both bond extras default to BluetoothDevice.ERROR when absent.
                val previousState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                    BluetoothDevice.ERROR,
                )
                val operation = manager.pairingOperation
                if (operation == null ||
                    operation.finished ||
                    device.address != operation.device.address
                ) {
                    return
                }
                // Any other value, including the ERROR default, is reported as unbonded.
                val pairState = when (state) {
                    BluetoothDevice.BOND_NONE -> "unbonded"
                    BluetoothDevice.BOND_BONDING -> "bonding"
                    BluetoothDevice.BOND_BONDED -> "bonded"
                    else -> "unbonded"
                }
                val plugin = operation.host
                // The pair-state event goes out before the operation is settled below, so
                // listeners see bonded before the result arrives. previousPairState is the raw
                // integer constant, not one of the mapped strings.
                plugin.sendEvent(
                    "onBluetoothPrinterPairState",
                    mapOf(
                        "operationId" to operation.operationId,
                        "deviceId" to operation.device.address,
                        "bluetoothType" to "classic",
                        "pairState" to pairState,
                        "previousPairState" to previousState,
                    ),
                )
                when (state) {
                    BluetoothDevice.BOND_BONDED -> {
                        val result = BluetoothPrinterPlugin.bondedResult(operation.operationId, operation.device)
                        // finished is set before the timeout is removed from the handler and the
                        // result is sent, so success is delivered at most once.
                        if (operation.finished) return
                        operation.finished = true
                        plugin.mainHandler.removeCallbacks(operation.timeoutTask)
                        // The plugin's field is cleared only if it still refers to this exact
                        // operation, so a newer operation stays in place.
                        if (plugin.pairingOperation === operation) {
                            plugin.pairingOperation = null
                        }
                        operation.result.success(result)
                    }
                    BluetoothDevice.BOND_NONE -> {
                        // Dropping to BOND_NONE counts as a rejection only when coming from
                        // BOND_BONDING. For example, BOND_BONDED to BOND_NONE, or an ERROR
                        // previous state, leaves the operation running.
                        if (previousState == BluetoothDevice.BOND_BONDING) {
                            operation.fail(
                                "bluetooth_pairing_failed",
                                "Bluetooth pairing was rejected",
                            )
                        }
                    }
                }
            }
            BluetoothDevice.ACTION_FOUND -> {
                val device = manager.extractDevice(intent) ?: return
                // Found devices go to the discovery request with the two extra arguments null;
                // with no request they are dropped.
                manager.discoveryRequest?.reportDevice(device, null, null)
            }
        }
    }
}
