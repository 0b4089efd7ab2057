package app.magnifier;

import androidx.camera.core.ZoomState;

/**
 * The magnifier screen as the camera sees it.
 */
public interface MagnifierView {
    void setPresenter(CameraPresenter presenter);

    /** A TorchState value: 1 when the light is on. */
    void onFlashStateChanged(Integer flashState);

    void onZoomStateChanged(ZoomState zoomState);
}
