// Stand-in for CameraX: there is no camera device here. This is the device in its place: its
// frame is one plain dark-grey colour, and it keeps real zoom and torch state (no hardware is
// driven). The back camera has a flash unit, the front one has none.
package androidx.camera.core.impl;

import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

/** One stand-in camera, created by ProcessCameraProvider for a lens facing. */
public final class StandInCamera implements Camera, CameraControl, CameraInfo {
    /** The colour of every frame this camera shows and captures. */
    public static final int FRAME_COLOR = 0xFF303030;

    private static final float MIN_ZOOM_RATIO = 1.0f;
    private static final float MAX_ZOOM_RATIO = 8.0f;

    private final boolean mHasFlashUnit;
    private final MutableLiveData<ZoomState> mZoomState =
            new MutableLiveData<>(new Zoom(MIN_ZOOM_RATIO, 0f));
    private final MutableLiveData<Integer> mTorchState = new MutableLiveData<>(TorchState.OFF);

    public StandInCamera(int lensFacing) {
        mHasFlashUnit = lensFacing == CameraSelector.LENS_FACING_BACK;
    }

    /** Called when the last use case is unbound: the torch goes off and the zoom goes back to 1x. */
    public void close() {
        update(mTorchState, TorchState.OFF);
        update(mZoomState, new Zoom(MIN_ZOOM_RATIO, 0f));
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        if (!mHasFlashUnit) {
            return ImmediateFuture.failed(new IllegalStateException("No flash unit"));
        }
        update(mTorchState, torch ? TorchState.ON : TorchState.OFF);
        return ImmediateFuture.of(null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < MIN_ZOOM_RATIO || ratio > MAX_ZOOM_RATIO) {
            return ImmediateFuture.failed(new IllegalArgumentException("Requested zoomRatio "
                    + ratio + " is not within valid range [" + MIN_ZOOM_RATIO + " , "
                    + MAX_ZOOM_RATIO + "]"));
        }
        // Linear zoom is linear in the width of the field of view, i.e. in 1 / ratio.
        float linear = (1f / ratio - 1f / MIN_ZOOM_RATIO)
                / (1f / MAX_ZOOM_RATIO - 1f / MIN_ZOOM_RATIO);
        update(mZoomState, new Zoom(ratio, linear));
        return ImmediateFuture.of(null);
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        if (linearZoom < 0f || linearZoom > 1f) {
            return ImmediateFuture.failed(new IllegalArgumentException("Requested linearZoom "
                    + linearZoom + " is not within valid range [0..1]"));
        }
        float width = 1f / MIN_ZOOM_RATIO
                + (1f / MAX_ZOOM_RATIO - 1f / MIN_ZOOM_RATIO) * linearZoom;
        float ratio = Math.max(MIN_ZOOM_RATIO, Math.min(MAX_ZOOM_RATIO, 1f / width));
        update(mZoomState, new Zoom(ratio, linearZoom));
        return ImmediateFuture.of(null);
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return mZoomState;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        return mTorchState;
    }

    @Override
    public boolean hasFlashUnit() {
        return mHasFlashUnit;
    }

    private static <T> void update(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }

    private static final class Zoom implements ZoomState {
        private final float mRatio;
        private final float mLinear;

        Zoom(float ratio, float linear) {
            mRatio = ratio;
            mLinear = linear;
        }

        @Override
        public float getZoomRatio() {
            return mRatio;
        }

        @Override
        public float getMaxZoomRatio() {
            return MAX_ZOOM_RATIO;
        }

        @Override
        public float getMinZoomRatio() {
            return MIN_ZOOM_RATIO;
        }

        @Override
        public float getLinearZoom() {
            return mLinear;
        }
    }
}
