// Stand-in for CameraX: there is no camera device here. CameraInfo reports the zoom and torch
// state that CameraControl keeps.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** State of a bound camera. */
public interface CameraInfo {
    /** Holds a ZoomState; it changes with setZoomRatio and setLinearZoom. */
    LiveData<ZoomState> getZoomState();

    /** Holds TorchState.ON or TorchState.OFF. */
    LiveData<Integer> getTorchState();

    boolean hasFlashUnit();
}
