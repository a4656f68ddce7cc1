/*
 * Tracks one Bluetooth pairing request that must be answered once. cancel and fail share the
 * finished flag, so whichever runs first settles the request. Both remove the timeout task from
 * the main handler, and both clear the plugin's pairingOperation only when it still points at this
 * object.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothDevice;

import callbacks.CallbackRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PendingOperation {
	public final String operationId;
	public final BluetoothDevice device;
	public final MethodChannel.Result result;
	public final CallbackRunnable timeoutTask;
	public boolean finished;
	public final BluetoothPrinterPlugin host;

	public PendingOperation(BluetoothPrinterPlugin host, String operationId, BluetoothDevice device, int timeoutMs, MethodChannel.Result result) {
		this.host = host;
		this.operationId = operationId;
		this.device = device;
		this.result = result;
		this.timeoutTask = new CallbackRunnable(13, this);
	}

	public final void cancel(boolean notifyCancelled) {
		if (this.finished) {
			return;
		}
		this.finished = true;
		this.host.mainHandler.removeCallbacks(this.timeoutTask);
		if (this.host.pairingOperation == this) {
			this.host.pairingOperation = null;
		}
		// When notifyCancelled is false, the request is closed without any reply.
		if (notifyCancelled) {
			this.result.error("bluetooth_operation_cancelled", "Bluetooth pairing cancelled", null);
		}
	}

	public final void fail(String code, String message) {
		if (this.finished) {
			return;
		}
		this.finished = true;
		this.host.mainHandler.removeCallbacks(this.timeoutTask);
		if (this.host.pairingOperation == this) {
			this.host.pairingOperation = null;
		}
		MethodChannel.Result result = this.result;
		// Only fail attaches details: the operation id and the device's address.
		Map details = MapsKt.mapOf(new Pair[]{new Pair("operationId", this.operationId), new Pair("deviceId", this.device.getAddress())});
		result.error(code, message, details);
	}
}
