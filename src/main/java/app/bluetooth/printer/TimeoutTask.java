/*
 * Timer callback for a BluetoothWriteJob; what it does depends on kind.
 */
package app.bluetooth.printer;

public final class TimeoutTask implements Runnable {
	public final int kind;
	public final BluetoothWriteJob job;

	public TimeoutTask(BluetoothWriteJob job, int kind) {
		this.kind = kind;
		this.job = job;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				// A timer can fire after its wait has ended, so kinds 0, 1 and 5 first check the
				// job's state and its finished flag.
				if (job.awaitingCredit && !job.finished.get()) {
					job.awaitingCredit = false;
					job.fail("bluetooth_flow_control_timeout", "BLE flow-control credit timed out");
				}
				return;
			case 1:
				if (job.awaitingQueryState && !job.finished.get()) {
					// A query left unanswered is treated as zero credit.
					job.onCreditReceived(0);
				}
				return;
			case 2:
				job.sendNext();
				return;
			case 3:
				// Kind 3 and unlisted kinds fail the job without checking its state.
				job.fail("bluetooth_write_timeout", "Bluetooth write timed out");
				return;
			case 4:
				job.sendNext();
				return;
			case 5:
				if (!job.finished.get()) {
					job.reportProgress();
				}
				return;
			default:
				job.fail("spp_write_failed", "SPP write interrupted");
		}
	}
}
