// Stand-in for CameraX's ImageAnalysis. A camera is a device, so while bound the stand-in camera
// reads each frame from the image file named by the system property camera.frame and hands it to
// the analyzer on the analyzer's executor. As with STRATEGY_KEEP_ONLY_LATEST, the next frame comes
// once the analyzer has closed the last one.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final String FRAME_PROPERTY = "camera.frame";
    private static final long FRAME_INTERVAL_MS = 100;

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean bound;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the stand-in ProcessCameraProvider when it binds or unbinds this use case. */
    public void setBound(boolean bound) {
        this.bound = bound;
        if (bound) {
            nextFrame(0);
        }
    }

    private void nextFrame(long delayMs) {
        if (!bound || analyzer == null) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException stopped) {
                    return;
                }
                String path = System.getProperty(FRAME_PROPERTY);
                Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
                if (frame == null) {
                    // Nothing to see in this frame: try again with the next one.
                    nextFrame(FRAME_INTERVAL_MS);
                } else if (bound) {
                    analyzer.analyze(new ImageProxy(new LuminanceImage(frame), 0, () -> nextFrame(FRAME_INTERVAL_MS)));
                }
            });
        } catch (RejectedExecutionException stopped) {
            // The analyzer's executor has been shut down, so the camera stops.
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        /**
         * The strategy is ignored in this stub, unlike CameraX, which keeps it in the use case's
         * configuration.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    /** One frame as a single 8-bit luminance plane (ImageFormat.Y8). */
    private static final class LuminanceImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final ByteBuffer luminance;

        LuminanceImage(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                y[i] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
            }
            luminance = ByteBuffer.wrap(y);
        }

        /**
         * Frames come as Y8 with a single plane in this stub, unlike CameraX's image analysis,
         * whose frames by default are YUV_420_888 with three planes.
         */
        @Override public int getFormat() { return ImageFormat.Y8; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return width; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return luminance.duplicate(); }
            }};
        }
    }
}
