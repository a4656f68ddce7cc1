package ads.amps.bridge;

import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;

import app.support.ActivityHolder;

/**
 * Kind 0 posts initSuccess to the main thread, while 1 and any other kind call the surface
 * processor hooks.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;

    /**
     * holder is ignored, and this constructor always yields kind 0.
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
            case 1:
                DefaultSurfaceProcessor.j();
                break;
            default:
                DualSurfaceProcessor.b();
        }

    }
}
