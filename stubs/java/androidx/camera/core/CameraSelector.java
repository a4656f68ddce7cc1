// Stand-in for CameraX's CameraSelector (androidx.camera is not served): the stand-in has one camera.
package androidx.camera.core;

public final class CameraSelector {
    /**
     * Selects nothing in this stub, unlike CameraX, where this selector picks the back-facing
     * lens.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
