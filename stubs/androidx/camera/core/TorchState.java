// Stand-in for CameraX: there is no camera device here. These are the values of
// CameraInfo.getTorchState(); no torch is switched.
package androidx.camera.core;

/** Values of CameraInfo.getTorchState(). */
public final class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;

    private TorchState() {
    }
}
