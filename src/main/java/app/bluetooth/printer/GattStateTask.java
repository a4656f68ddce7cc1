/*
 * Applies one GATT connection-state change to the plugin. It acts only when the event belongs to
 * the connect operation still pending on the plugin or to the gatt of the current session. A
 * successful connect records the gatt and starts service discovery. A disconnect either tears down
 * the live session or fails the pending connect.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class GattStateTask implements Runnable {
	public final BluetoothPrinterPlugin host;
	public final ConnectOperation connection;
	public final BluetoothGatt gatt;
	public final int newState;
	public final int status;

	public GattStateTask(BluetoothPrinterPlugin host, ConnectOperation connection, BluetoothGatt gatt, int newState, int status) {
		this.host = host;
		this.connection = connection;
		this.gatt = gatt;
		this.newState = newState;
		this.status = status;
	}

	@Override
	public final void run() {
		BluetoothPrinterPlugin plugin = this.host;
		ConnectOperation pending = plugin.connectOperation;
		ActiveSession current = plugin.session;
		BluetoothGatt gatt = this.gatt;
		// Events from a superseded connect or an old gatt fail this check and are dropped.
		boolean active = (pending == this.connection) || ((current != null ? current.gatt : null) == gatt);
		if (!active) {
			return;
		} else {
			// Any other combination, including connected with an error status, is ignored.
			if (this.newState == BluetoothProfile.STATE_CONNECTED && this.status == BluetoothGatt.GATT_SUCCESS) {
				this.connection.gatt = gatt;

				try {
					// A false return and a thrown exception both fail the connect with the same
					// code, so a discovery that cannot start is reported rather than waited on.
					if (!gatt.discoverServices()) {
						this.connection.fail("bluetooth_service_discovery_failed", "GATT service discovery could not start");
					}
				} catch (Exception exception) {
					String msg = exception.getMessage();
					this.connection.fail("bluetooth_service_discovery_failed", msg != null ? msg : "GATT service discovery failed");
				}
			} else if (this.newState == BluetoothProfile.STATE_DISCONNECTED) {
				ActiveSession session = this.host.session;
				// A live session is checked before the pending operation; the token sent comes
				// from the session captured before disconnectSession runs.
				if ((session != null ? session.gatt : null) == gatt) {
					this.host.disconnectSession("remote_disconnected");
					this.host.sendConnectionState(this.connection, "disconnected", session != null ? session.token : null);
				} else if (pending == this.connection) {
					this.connection.fail("bluetooth_connect_failed", "GATT connection failed (status=" + this.status + ")");
				}
			}
		}
	}
}
