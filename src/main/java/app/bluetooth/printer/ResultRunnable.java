/*
 * Posted callback for a DiscoverySession: mode 0 ends the session as completed, and any other mode
 * starts classic discovery.
 */
package app.bluetooth.printer;

public final class ResultRunnable implements Runnable {
	public final int mode;
	public final DiscoverySession owner;

	public ResultRunnable(DiscoverySession owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				owner.finish("completed");
				return;
			default:
				owner.startClassicDiscovery();
		}
	}
}
