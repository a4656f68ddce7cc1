/*
 * Asks the gatt for a larger MTU before completing a connection.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ads.amps.bridge.DispatchRunnable;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class MtuRequestAction implements Function0<Unit> {
	public final BluetoothGatt gatt;
	public final BluetoothPrinterPlugin host;
	public final ConnectOperation connection;
	public final BluetoothGattCharacteristic characteristic;

	public MtuRequestAction(BluetoothGatt gatt, BluetoothPrinterPlugin host, ConnectOperation connection, BluetoothGattCharacteristic characteristic) {
		this.gatt = gatt;
		this.host = host;
		this.connection = connection;
		this.characteristic = characteristic;
	}

	@Override
	public final Unit invoke() {
		try {
			// If the request is accepted, a DispatchRunnable for the connection is posted on the
			// main handler 750 ms later; if it is refused, the connection completes at once.
			if (gatt.requestMtu(247)) {
				host.mainHandler.postDelayed(new DispatchRunnable(connection, gatt, characteristic), 750L);
			} else {
				connection.onConnected(gatt, connection.mtu);
			}
		} catch (Exception exception) {
			// A failed MTU request is not fatal: the connection completes with its current mtu
			// value.
			connection.onConnected(gatt, connection.mtu);
		}
		return Unit.INSTANCE;
	}
}
