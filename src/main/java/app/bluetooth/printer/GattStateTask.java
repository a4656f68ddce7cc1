package app.bluetooth.printer;

import android.bluetooth.BluetoothGatt;

public final class GattStateTask implements Runnable {
	public final BluetoothPrinterPlugin host;
	public final GattConnection connection;
	public final BluetoothGatt gatt;
	public final int newState;
	public final int status;

	public GattStateTask(BluetoothPrinterPlugin host, GattConnection connection, BluetoothGatt gatt, int newState, int status) {
		this.host = host;
		this.connection = connection;
		this.gatt = gatt;
		this.newState = newState;
		this.status = status;
	}

	@Override
	public final void run() {
		BluetoothPrinterPlugin plugin = this.host;
		GattConnection gattConnection = plugin.connectOperation;
		ActiveSession optSession = plugin.session;
		BluetoothGatt wrapped = this.gatt;
		// Callbacks from a GATT that is neither the pending connection nor the current session are
		// ignored, so they cannot touch current state.
		boolean active = (gattConnection == this.connection) || ((optSession != null ? optSession.gatt : null) == wrapped);
		if (!active) {
			return;
		} else {
			int state2 = this.newState;
			int err = this.status;
			// newState 2 is STATE_CONNECTED and 0 is STATE_DISCONNECTED. Status 0 is GATT_SUCCESS.
			// Any other combination, including connected with an error status, is ignored.
			if (state2 == 2 && err == 0) {
				// The GATT is stored before discovery starts.
				this.connection.gatt = wrapped;

				try {
					// A false return and an exception both fail the connection.
					if (!wrapped.discoverServices()) {
						this.connection.fail("bluetooth_service_discovery_failed", "GATT service discovery could not start");
					}
				} catch (Exception exception) {
					String msg = exception.getMessage();
					this.connection.fail("bluetooth_service_discovery_failed", msg != null ? msg : "GATT service discovery failed");
				}
			} else if (state2 == 0) {
				ActiveSession session = this.host.session;
				// Losing the established session tears it down and reports its token. A disconnect
				// while still connecting fails with the status code.
				if ((session != null ? session.gatt : null) == wrapped) {
					this.host.disconnectSession("remote_disconnected");
					GattConnection connection = this.connection;
					this.host.sendConnectionState(connection, "disconnected", session != null ? session.token : null);
				} else if (gattConnection == this.connection) {
					this.connection.fail("bluetooth_connect_failed", "GATT connection failed (status=" + err + ")");
				}
			}
		}
	}
}
