// Stand-in for CameraX's ImageProxy: one camera frame, its rotation, and what runs when the
// analyzer releases it.
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private final ImageInfo imageInfo;
    private final Runnable onClose;

    ImageProxy(Image image, int rotationDegrees, Runnable onClose) {
        this.image = image;
        this.imageInfo = new ImageInfo(rotationDegrees);
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    @Override
    public void close() {
        image.close();
        onClose.run();
    }

    /**
     * Only the rotation is kept here, unlike CameraX, whose ImageInfo also gives the frame's
     * timestamp.
     */
    public static final class ImageInfo {
        private final int rotationDegrees;

        ImageInfo(int rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
        }

        public int getRotationDegrees() {
            return rotationDegrees;
        }
    }
}
