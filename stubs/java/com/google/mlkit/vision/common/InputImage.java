// Stand-in for ML Kit's InputImage (its detector cannot load on a desktop JVM, see BarcodeScanning):
// a camera frame for the detector. The stand-in camera's frames are upright, so the rotation is
// not applied.
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final Image mediaImage;

    private InputImage(Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}
