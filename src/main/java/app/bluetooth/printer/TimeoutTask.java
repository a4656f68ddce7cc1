package app.bluetooth.printer;

public final class TimeoutTask implements Runnable {
	public final int kind;
	public final BluetoothWriteJob session;

	public TimeoutTask(BluetoothWriteJob session, int kind) {
		this.kind = kind;
		this.session = session;
	}

	@Override
	public final void run() {
		// Tasks run later on a handler, so kinds 0, 1 and 5 recheck the job state first.
		switch (kind) {
			case 0:
				BluetoothWriteJob status = session;
				if (status.awaitingCredit && !status.finished.get()) {
					// The wait flag is cleared before failing.
					status.awaitingCredit = false;
					status.fail("bluetooth_flow_control_timeout", "BLE flow-control credit timed out");
				}
				return;
			case 1:
				status = session;
				if (status.awaitingQueryState && !status.finished.get()) {
					// No reply to the state query counts as a credit of 0.
					status.onCreditReceived(0);
				}
				return;
			case 2:
				session.sendNext();
				return;
			case 3:
				session.fail("bluetooth_write_timeout", "Bluetooth write timed out");
				return;
			case 4:
				session.sendNext();
				return;
			case 5:
				status = session;
				if (!status.finished.get()) {
					status.reportProgress();
				}
				return;
			// Any kind above 5 reports an interrupted SPP write.
			default:
				session.fail("spp_write_failed", "SPP write interrupted");
		}
	}
}
