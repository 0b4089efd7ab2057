// Stand-in for CameraX: there is no camera device here. The control changes the zoom and torch
// state that CameraInfo reports; the returned futures are already complete.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Changes the zoom and torch of a bound camera. */
public interface CameraControl {
    /** Fails with IllegalStateException when the camera has no flash unit. */
    ListenableFuture<Void> enableTorch(boolean torch);

    /** Fails with IllegalArgumentException outside [min, max] zoom ratio. */
    ListenableFuture<Void> setZoomRatio(float ratio);

    /** Fails with IllegalArgumentException outside [0, 1]. */
    ListenableFuture<Void> setLinearZoom(float linearZoom);
}
