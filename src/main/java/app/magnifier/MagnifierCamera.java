package app.magnifier;

import android.content.Context;
import android.util.Log;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * The back camera of the magnifier and the presenter of its view. The zoom percent maps linearly
 * onto the camera's zoom ratio range, the same way the view maps the ratio back onto its bar.
 * Until the camera is bound, zoom and light requests are ignored.
 */
public class MagnifierCamera implements CameraPresenter {
    private static final String TAG = "MagnifierCamera";

    private final Context context;
    private final MagnifierView view;
    private Camera camera;

    public MagnifierCamera(Context context, MagnifierView view) {
        this.context = context;
        this.view = view;
        view.setPresenter(this);
    }

    /**
     * Shows the back camera in previewView for the owner's lifetime, at zoomPercent. The torch
     * state is reported to the view from then on.
     */
    public void bindPreview(LifecycleOwner owner, PreviewView previewView, float zoomPercent) {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            ProcessCameraProvider provider;
            try {
                provider = future.get();
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "Camera provider unavailable", e);
                return;
            }
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            provider.unbindAll();
            camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview);
            camera.getCameraInfo().getTorchState().observe(owner, view::onFlashStateChanged);
            setZoomPercent(zoomPercent, false);
        }, ContextCompat.getMainExecutor(context));
    }

    @Override
    public void toggleFlash() {
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
            return;
        }
        Integer torch = camera.getCameraInfo().getTorchState().getValue();
        camera.getCameraControl().enableTorch(torch == null || torch != TorchState.ON);
    }

    @Override
    public void setZoomPercent(float percent, boolean notifyView) {
        if (camera == null) {
            return;
        }
        ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
        float min = zoom.getMinZoomRatio();
        camera.getCameraControl().setZoomRatio(min + (zoom.getMaxZoomRatio() - min) * percent);
        if (notifyView) {
            view.onZoomStateChanged(camera.getCameraInfo().getZoomState().getValue());
        }
    }
}
