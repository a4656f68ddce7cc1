/*
 * Static helpers that each set one platform option: the display-cutout layout mode on window
 * layout parameters, single playback for an animated drawable, and a regular camera capture
 * session configuration. They keep no state, and each acts only on the objects the caller passes
 * in.
 */
package app.display;

import android.graphics.drawable.AnimatedImageDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.SessionConfiguration;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Helpers for window cutout modes, animated drawables and camera session configurations.
 */
public abstract class WindowDisplayHelper {

    /**
     * Changes attrs in place, and the change shows only once these parameters are applied to a
     * window.
     */
    public static void allowCutoutShortEdges(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** Draw into display cutouts in all orientations. */
    public static void allowCutoutAlways(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }


    public static void playOnce(AnimatedImageDrawable drawable) {
        // A repeat count of zero plays the animation once with no repeats.
        drawable.setRepeatCount(0);
    }


	public static void noOp(){}

    public static SessionConfiguration newSessionConfiguration(List outputs,
        Executor executor, CameraCaptureSession.StateCallback callback) {
        // The session reports its state changes through callback, and those calls run on executor.
        return new SessionConfiguration(
                /* normal capture pipeline */
                SessionConfiguration.SESSION_REGULAR,
                outputs,
                executor,
                callback);
    }
}
