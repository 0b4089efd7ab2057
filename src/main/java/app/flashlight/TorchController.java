package app.flashlight;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import camera.torch.Camera2Torch;
import camera.torch.MeizuTorch;

import com.meizu.flyme.toolbox.util.ThreadUtils;

/**
 * The torch as the torch page drives it: on, off, levels 1 to 3 and the state callback. It runs
 * on the vendor camera (MeizuTorch) where the device has one, else on the CameraManager torch
 * (Camera2Torch). A vendor camera that fails to open, or a first camera without a flash unit,
 * calls the close callback once, from the constructor.
 */
public class TorchController {
    private static final String TAG = "TorchController";
    private static final long RESET_DELAY_MS = 500;

    private final camera.torch.TorchController torch;
    private final boolean mzCamera;
    private boolean torchAvailable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resetTorch = this::resetIfOff;

    public TorchController(Context context, camera.torch.TorchController.Callback onCloseRequested) {
        mzCamera = hasMeizuCamera();
        if (mzCamera) {
            torchAvailable = true;
            torch = new MeizuTorch(() -> {
                torchAvailable = false;
                onCloseRequested.onComplete();
            });
        } else {
            torch = new Camera2Torch(context);
            torchAvailable = hasFlashUnit(context);
            if (!torchAvailable) {
                onCloseRequested.onComplete();
            }
        }
    }

    private static boolean hasMeizuCamera() {
        try {
            Class.forName("com.meizu.camera.MeizuCamera");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Camera2Torch drives the first camera the system lists, so that one must have the flash. */
    private static boolean hasFlashUnit(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            return ids.length > 0 && Boolean.TRUE.equals(
                    manager.getCameraCharacteristics(ids[0]).get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        } catch (Exception e) {
            Log.e(TAG, "no camera to read the flash unit from", e);
            return false;
        }
    }

    public boolean isMzCamera() {
        return mzCamera;
    }

    public boolean isTorchAvailable() {
        return torchAvailable;
    }

    public boolean isFlashOn() {
        return torch.isOpen();
    }

    /** True when the torch burns at its maximum strength. */
    public boolean isFlashSupported() {
        return torch.isStrengthMax();
    }

    public void turnOn() {
        torch.setEnabled(true);
    }

    /** Switching the torch off can block on the camera service, so it runs on the worker thread. */
    public void turnOffInBackground() {
        ThreadUtils.execute(() -> torch.setEnabled(false));
    }

    /** Levels run 1 to 3, 3 the brightest; the backend maps them to the camera's own scale. */
    public void setLevelPercent(int level) {
        torch.setLevel(level);
    }

    public int getLevel() {
        return torch.getLevel();
    }

    /** (available, enabled) on each torch change of the camera. */
    public void setListener(camera.torch.TorchController.StateListener listener) {
        torch.setStateListener(listener);
    }

    /**
     * When the page gets the focus back, a torch that is there but off is reset after a short
     * delay: Camera2Torch takes the first camera again and clears its torch mode. Losing the
     * focus cancels a pending reset.
     */
    public void resetAfterDelay(boolean hasFocus) {
        handler.removeCallbacks(resetTorch);
        if (hasFocus && torchAvailable && torch instanceof Camera2Torch) {
            handler.postDelayed(resetTorch, RESET_DELAY_MS);
        }
    }

    private void resetIfOff() {
        if (!torch.isOpen()) {
            ((Camera2Torch) torch).resetTorch();
        }
    }

    public void release() {
        handler.removeCallbacks(resetTorch);
        torch.release();
    }
}
