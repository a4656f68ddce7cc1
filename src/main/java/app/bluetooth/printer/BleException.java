/*
 * Checked exception that carries only a message.
 */
package app.bluetooth.printer;

public final class BleException extends Exception {
	public BleException(String message) {
		super(message);
	}
}
