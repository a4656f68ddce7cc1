/*
 * Delivers one characteristic notification: the value goes first to the plugin's current write
 * job, if there is one, then to the plugin's general notify dispatch.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class CharacteristicTask implements Runnable {
	public final int kind;
	public final BluetoothPrinterPlugin host;
	public final BluetoothGatt gatt;
	public final BluetoothGattCharacteristic characteristic;
	/**
	 * Held by reference as given; the constructor does not copy the array.
	 */
	public final byte[] value;

	public CharacteristicTask(BluetoothPrinterPlugin host, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int kind) {
		this.kind = kind;
		this.host = host;
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.value = value;
	}

	@Override
	public final void run() {
		// Both kinds run the same steps, so kind does not change behaviour.
		switch (kind) {
			case 0:
				// writeJob is read when the task runs, not when it is posted. A null job just
				// skips the job step.
				BluetoothWriteJob writeJob = this.host.writeJob;
				if (writeJob != null) {
					writeJob.onNotification(this.gatt, this.characteristic, this.value);
				}
				// Dispatch runs even when no write job is set, so notifications reach the plugin
				// with or without a transfer in progress.
				BluetoothPrinterPlugin.dispatchNotify(this.host, this.gatt, this.value);
				return;
			default:
				BluetoothWriteJob job = this.host.writeJob;
				if (job != null) {
					job.onNotification(this.gatt, this.characteristic, this.value);
				}
				BluetoothPrinterPlugin.dispatchNotify(this.host, this.gatt, this.value);
		}
	}
}
