// Stand-in for OpenCV's Android loader callback (Android-only, not served): told whether the
// OpenCV libraries loaded.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xFF;

    void onManagerConnected(int status);
}
