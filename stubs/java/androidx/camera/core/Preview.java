// Stand-in for CameraX's Preview: the stand-in camera shows no preview, so the surface provider is
// only taken.
package androidx.camera.core;

public final class Preview extends UseCase {
    private Preview() {
    }

    /**
     * Ignored; CameraX streams frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
