// Stand-in for CameraX's UseCase: what ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
