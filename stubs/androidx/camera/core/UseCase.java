// Stand-in for CameraX: there is no camera device here. A use case is attached to the stand-in
// camera by ProcessCameraProvider and detached again on unbind.
package androidx.camera.core;

import androidx.camera.core.impl.StandInCamera;

/** Base of Preview and ImageCapture. Bound and unbound on the main thread. */
public abstract class UseCase {
    private StandInCamera mCamera;

    UseCase() {
    }

    /** The camera this use case is bound to, or null (library use). */
    public StandInCamera getCamera() {
        return mCamera;
    }

    /** Called by ProcessCameraProvider when it binds this use case (library use). */
    public final void bindToCamera(StandInCamera camera) {
        mCamera = camera;
        onBind();
    }

    /** Called by ProcessCameraProvider when it unbinds this use case (library use). */
    public final void unbindFromCamera(StandInCamera camera) {
        onUnbind();
        mCamera = null;
    }

    void onBind() {
    }

    void onUnbind() {
    }
}
