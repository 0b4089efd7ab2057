/*
 * Implements TorchController over the reflected camera handle from MeizuCameraProxy. The
 * constructor opens the handle and installs an error callback that switches the torch off. It then
 * reads the maximum level and installs a status listener, which updates torchOn, strengthMax and
 * level and notifies the StateListener. completeCallback runs only when this setup fails. Levels
 * 1–3 are scaled against maxLevel.
 */
package camera.torch;

import android.util.Log;

public class MeizuTorch implements TorchController {
  private static final String DEBUG_TAG = "MzCameraTorch";

  private StateListener stateListener;
  private Object meizuCamera;
  private boolean torchOn = false;
  private int level = 3;
  /**
   * -1 until read once during init; reads back 0 when the proxy call fails.
   */
  private int maxLevel = -1;
  private boolean strengthMax = false;

  public MeizuTorch(Callback completeCallback) {
    Log.i(DEBUG_TAG, "useMzCamera and init now.");
    boolean initialized = initMeizuCamera(new MeizuCameraProxy.MeizuCameraErrorCallback() {
      @Override
      public void onError(int error) {
        Log.e(DEBUG_TAG, "MZCamera Erro");
        setEnabled(false);
      }
    });
    Log.i(DEBUG_TAG, "initMeizuCamera = " + initialized);
    // On success the completion callback is not called here.
    if (!initialized) completeCallback.onComplete();
  }

  @Override
  public void setStateListener(StateListener listener) {
    this.stateListener = listener;
  }

  @Override
  public void setEnabled(boolean enable) {
    // Without a handle nothing is sent, but torchOn still takes the requested value.
    if (meizuCamera != null) {
      if (enable) {
        MeizuCameraProxy.openTorch(meizuCamera);
      } else {
        MeizuCameraProxy.closeFlashLight(meizuCamera);
      }
    }
    this.torchOn = enable;
    Log.i(DEBUG_TAG, "enable = " + enable);
  }

  @Override
  public boolean isStrengthMax() {
    return strengthMax;
  }

  @Override
  public int getLevel() {
    return level;
  }

  @Override
  public void setLevel(int level) {
    if (level == 3) { // 保持最高档始终为最亮
      // Level 3 sends maxLevel directly, so rounding cannot lower it.
      this.level = 3;
      MeizuCameraProxy.setFlashLightLevel(meizuCamera, maxLevel);
    } else {
      this.level = level;
      // Example with maxLevel 10: level 1 gives round(3.33) = 3 and level 2 gives round(6.67) = 7;
      // any other value is scaled the same way.
      int proxyLevel = Math.round(((float) maxLevel / 3 * level));
      MeizuCameraProxy.setFlashLightLevel(meizuCamera, proxyLevel);
    }
  }

  @Override
  public boolean isLevelSupported() {
    return true;
  }

  @Override
  public boolean isOpen() {
    return torchOn;
  }

  @Override
  public void release() {
    // Releases the handle once; torchOn is not reset.
    if (meizuCamera != null) {
      MeizuCameraProxy.releaseCamera(meizuCamera);
      meizuCamera = null;
    }
    stateListener = null;
  }

  /**
   * Returns true without changes when a handle already exists, and false when opening throws or
   * yields null.
   */
  private boolean initMeizuCamera(MeizuCameraProxy.MeizuCameraErrorCallback meizuCameraErrorCallback) {
    if (meizuCamera == null) {
      try {
        meizuCamera = MeizuCameraProxy.openCamera();
        if (meizuCamera == null) {
          Log.e(DEBUG_TAG, "Error, initMeizuCamera failed, mMeizuCamera is null");
          return false;
        } else {
          MeizuCameraProxy.setMeizuCameraErrorCallback(meizuCamera, meizuCameraErrorCallback);
        }
      } catch (Exception e) {
        Log.e(DEBUG_TAG, "init meizu camera failed");
        e.printStackTrace();
        return false;
      }

      if (maxLevel == -1) {
        maxLevel = MeizuCameraProxy.getMaxFlashLightLevel(meizuCamera);
        Log.d(DEBUG_TAG, "mMaxLevel" + maxLevel);
      }
      MeizuCameraProxy.setFlashLightStatusListener(meizuCamera, new MeizuCameraProxy.FlashLightStatusListener() {
        @Override
        public void onStatusChanged(int status) {
          // With no StateListener set, status events are ignored entirely, including torchOn.
          if (stateListener != null) {
            // Status 1 means on; any other value means off.
            torchOn = status == 1;
            int flashState = MeizuCameraProxy.getFlashState(meizuCamera);
            Log.i(DEBUG_TAG, "getFlashState = " + flashState);
            // Compares against getFlashState, which returns 0 on failure.
            strengthMax = maxLevel == flashState;
            if (strengthMax) level = 3;
            stateListener.onStateChanged(true, torchOn);
          }
        }
      });
      return true;
    }
    return true;
  }
}
