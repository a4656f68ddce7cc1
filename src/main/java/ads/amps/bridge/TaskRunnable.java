/*
 * A Runnable whose kind picks its work. Kind 0 hands a DispatchRunnable for initSuccess, with no
 * data, to ActivityHolder.runOnMainThread. Any other kind makes run do nothing.
 */
package ads.amps.bridge;

import app.support.ActivityHolder;

/**
 * Kind 0 posts initSuccess to the main thread.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;

    /**
     * The holder is ignored; this constructor always makes kind 0.
     */
    public TaskRunnable(final ServiceHolder holder) {
        this.kind = 0;
    }

    public TaskRunnable(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ActivityHolder.runOnMainThread(new DispatchRunnable(0, "initSuccess", (Object) null));
                break;
        }

    }
}
