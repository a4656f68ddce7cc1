/*
 * Pairs a task code with a payload so that a later run can finish the payload: a channel result
 * gets not-implemented, and a Bluetooth connect or pairing operation fails with a timeout.
 */
package callbacks;

import app.bluetooth.printer.ConnectOperation;
import app.bluetooth.printer.PendingOperation;

import io.flutter.plugin.common.MethodChannel;

public final class CallbackRunnable implements Runnable {
    public final int taskType;
    /**
     * The payload must have the type that taskType's case casts to, or run throws
     * ClassCastException.
     */
    public final Object payload;

    public CallbackRunnable(int taskType, Object payload) {
        this.taskType = taskType;
        this.payload = payload;
    }

    // Dispatches the payload to the callback selected by taskType.
    @Override
    public final void run() {
        // Only 11 to 13 have cases. Any other value does nothing.
        switch (taskType) {
            case 11:
                ((MethodChannel.Result) payload).notImplemented();
                return;
            case 12:
                ((ConnectOperation) payload).fail("bluetooth_connect_timeout", "Bluetooth connection timed out");
                return;
            case 13:
                ((PendingOperation) payload).fail("bluetooth_pairing_timeout", "Bluetooth pairing timed out");
                return;
        }
    }
}
