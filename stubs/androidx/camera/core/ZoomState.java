// Stand-in for CameraX: there is no camera device here. A ZoomState is a snapshot of the zoom that
// the stand-in camera control keeps.
package androidx.camera.core;

/** One snapshot of a camera's zoom. */
public interface ZoomState {
    float getZoomRatio();

    float getMaxZoomRatio();

    float getMinZoomRatio();

    /** 0 at the minimum ratio, 1 at the maximum, linear in the field of view's width. */
    float getLinearZoom();
}
