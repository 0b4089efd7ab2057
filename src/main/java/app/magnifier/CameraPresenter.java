package app.magnifier;

/**
 * What the magnifier screen asks of the camera.
 */
public interface CameraPresenter {
    /** Turns the torch on when it is off, and off when it is on. */
    void toggleFlash();

    /**
     * Sets the zoom at percent (0..1) of the camera's range. With notifyView the new zoom state
     * goes back to the view, so its controls show it.
     */
    void setZoomPercent(float percent, boolean notifyView);
}
