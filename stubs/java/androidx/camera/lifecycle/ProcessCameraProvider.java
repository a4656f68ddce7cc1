// Stand-in for CameraX's ProcessCameraProvider: one provider, ready at once, that binds the image
// analysis to the stand-in camera (see ImageAnalysis). Without a frame file there is no camera and
// binding fails, as it does on a device without one.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<ImageAnalysis> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * Done at once with the single provider; CameraX's future may complete later.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return INSTANCE; }
            @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
        };
    }

    public synchronized void unbindAll() {
        for (ImageAnalysis analysis : bound) {
            analysis.setBound(false);
        }
        bound.clear();
    }

    /**
     * Owner and selector are ignored and nothing is returned, while CameraX returns a Camera tied
     * to the owner's lifecycle.
     */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        String frame = System.getProperty(ImageAnalysis.FRAME_PROPERTY);
        if (frame == null || !new File(frame).canRead()) {
            throw new IllegalStateException("No camera: set " + ImageAnalysis.FRAME_PROPERTY + " to an image file");
        }
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                bound.add((ImageAnalysis) useCase);
                ((ImageAnalysis) useCase).setBound(true);
            }
        }
    }
}
