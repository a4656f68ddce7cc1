/*
 * Forwards every single or batched BLE scan result to DiscoverySession.handleScanResult for the
 * session it was built with. On a scan failure it logs a readable reason and fails that session.
 */
package app.bluetooth.printer

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

internal class BleScanCallback(private val discovery: DiscoverySession) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        DiscoverySession.handleScanResult(discovery, result)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        for (result in results) {
            DiscoverySession.handleScanResult(discovery, result)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // Known ScanCallback error codes map to short names used only in the log line; any other
        // code becomes "unknown".
        val reason = when (errorCode) {
            SCAN_FAILED_ALREADY_STARTED -> "alreadyStarted"
            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "registrationFailed"
            SCAN_FAILED_INTERNAL_ERROR -> "internalError"
            SCAN_FAILED_FEATURE_UNSUPPORTED -> "featureUnsupported"
            SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "outOfHardwareResources"
            SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "scanningTooFrequently"
            else -> "unknown"
        }
        Log.e(
            "BluetoothPrinter",
            "[Bluetooth][BLE][scan] failed: code=$errorCode ($reason)"
        )
        // fail returns early if the session has already ended, so a late failure callback changes
        // nothing.
        discovery.fail("bluetooth_discovery_failed", "BLE scan failed (code=$errorCode)")
    }
}
