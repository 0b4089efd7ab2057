// Stand-in for CameraX: there is no camera device here. While bound to the stand-in camera and
// given a surface provider, the preview asks that provider (a PreviewView) to show the camera's
// plain frame; unbinding cancels the request.
package androidx.camera.core;

/** Use case that shows the camera frame. Used on the main thread. */
public final class Preview extends UseCase {
    private SurfaceProvider mSurfaceProvider;
    private SurfaceRequest mSurfaceRequest;

    Preview() {
    }

    /** Sets where the frame is shown; null stops showing it. */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
        requestSurface();
    }

    @Override
    void onBind() {
        requestSurface();
    }

    @Override
    void onUnbind() {
        cancelRequest();
    }

    private void requestSurface() {
        cancelRequest();
        if (getCamera() == null || mSurfaceProvider == null) {
            return;
        }
        mSurfaceRequest = new SurfaceRequest();
        mSurfaceProvider.onSurfaceRequested(mSurfaceRequest);
    }

    private void cancelRequest() {
        if (mSurfaceRequest != null) {
            mSurfaceRequest.cancel();
            mSurfaceRequest = null;
        }
    }

    /** Receives the requests to show the frame, e.g. PreviewView.getSurfaceProvider(). */
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        /** The frame is one plain colour that fills the view, so the ratio shapes nothing. */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        /** The frame is one plain colour, so the rotation changes nothing on screen. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
