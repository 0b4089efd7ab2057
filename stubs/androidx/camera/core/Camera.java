// Stand-in for CameraX: there is no camera device here. A Camera is the stand-in device that
// ProcessCameraProvider.bindToLifecycle returns; it keeps zoom and torch state but drives no hardware.
package androidx.camera.core;

/** A bound camera: its control and the state it reports. */
public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
