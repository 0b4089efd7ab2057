/*
 * Drives the device flashlight through CameraManager, always on the first camera id the system
 * lists. The constructor registers a TorchCallback and picks that id. setEnabled switches the
 * torch, and setLevel maps levels 1–3 to strength values on API 33 and above. The callback updates
 * torchOn and maxStrength and reports changes for the tracked id to the StateListener. release
 * unregisters the callback and clears the id, after which setEnabled and setLevel do nothing.
 */
package camera.torch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;

import app.device.DeviceUtils;

import java.util.Arrays;

public class Camera2Torch implements TorchController {
  private static final String DEBUG_TAG = "AndroidOriginCameraTorch";
  
  /**
   * Compared case-insensitively against the model string from DeviceUtils in setLevel; a match, or
   * isModelM2531, sends setLevel down the setStrengthLevel path.
   */
  private static final String[] unsupportedModels = new String[]{
      "M2381", "M2391", "M2392",
      "M2461", "M2481", "M2468",
      "M2582"
  };
  /**
   * The array entry is the receiver, so a null model value just gives false instead of throwing.
   */
  private static boolean matchesModel(String value, String model) {
    return model.equalsIgnoreCase(value);
  }
  
  private StateListener stateListener;
  /**
   * Stays null when no camera feature is reported or listing the ids fails; release also nulls it.
   */
  private String cameraId;
  private CameraManager cameraManager;
  /**
   * Starts false and is set by setEnabled or the torch callback.
   */
  private boolean torchOn = false;
  private boolean callbackRegistered;
  /**
   * Filled once inside setLevel under the class lock; if that lookup fails it stays null and
   * setStrengthLevel returns without effect.
   */
  private CameraCharacteristics characteristics = null;
  /**
   * Starts true and is set false only when setLevel turns the torch on with setTorchMode;
   * isLevelSupported returns it.
   */
  private boolean plainTorchMode = true;
  /**
   * Last level (1–3) that setStrengthLevel applied without an exception; starts at 3.
   */
  private int level = 3;
  private boolean maxStrength = false;
  /**
   * Receives mode changes for every camera id on the Handler given at registration, so torchOn
   * follows any id while only the tracked id reaches the listener.
   */
  private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
    @Override
    public void onTorchModeChanged(String changedCameraId, boolean enabled) {
      super.onTorchModeChanged(changedCameraId, enabled);
      
      Log.i(DEBUG_TAG, "enabled = " + enabled);
      // On these two models the strength query is skipped, but torchOn is still updated below.
      if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
        Log.i(DEBUG_TAG, ", device unsupported set brightness level");
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && cameraId != null) {
        try {
          // True only when the current strength equals the camera's maximum strength level.
          Integer maxLevel = cameraManager.getCameraCharacteristics(cameraId)
              .get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
          maxStrength = maxLevel != null && maxLevel == cameraManager.getTorchStrengthLevel(cameraId);
          // Turned on at full strength: re-applies level 3, which on the strength path also stores
          // level 3.
          if (enabled && maxStrength) {
            setLevel(3);
          }
        } catch (CameraAccessException e) {
          // Logging is wrapped on its own so an exception from the model lookup cannot escape the
          // callback.
          try {
            Log.i(DEBUG_TAG, DeviceUtils.getFlymeModel() + ", unsupported set brightness level");
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          // The strength could not be read; the mode change is still recorded and reported below.
        }
      }
      
      torchOn = enabled;
      if (cameraId == null) {
        return;
      }
      // Every mode change of the tracked id is reported as available.
      if (cameraId.equals(changedCameraId) && stateListener != null) {
        stateListener.onStateChanged(true, torchOn);
      }
    }
    
    
    @Override
    public void onTorchModeUnavailable(String cameraId) {
      super.onTorchModeUnavailable(cameraId);
      // Like onTorchModeChanged, only the tracked id becoming unavailable reports (false, false).
      if (cameraId.equals(Camera2Torch.this.cameraId) && stateListener != null) {
        stateListener.onStateChanged(false, false);
      }
    }
  };
  
  public Camera2Torch(Context context) {
    // When the service lookup returns null the constructor stops here, leaving cameraId null so
    // the instance stays inert.
    if (cameraManager == null) {
      cameraManager = (CameraManager) context
          .getApplicationContext()
          .getSystemService(Context.CAMERA_SERVICE);
      if (cameraManager == null) {
        Log.e(DEBUG_TAG, "mCameraManager is null");
        return;
      }
    }
    if (callbackRegistered) {
      Log.w(DEBUG_TAG, "TorchCallback has register yet.");
    } else {
      PackageManager packageManager = context.getPackageManager();
      // Without any camera feature no callback is registered and cameraId stays null.
      if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
        // new Handler() binds to the constructing thread's Looper, so construct on a thread that
        // has one; callbacks arrive on that thread.
        cameraManager.registerTorchCallback(torchCallback, new Handler());
        callbackRegistered = true;
        try {
          // An empty id list throws here and is caught, leaving cameraId null while the callback
          // stays registered.
          cameraId = (cameraManager.getCameraIdList())[0];
        } catch (Exception e) {
          Log.e(DEBUG_TAG, "getCameraIdList failed");
          e.printStackTrace();
        }
      }
    }
  }
  
  @Override
  public void setStateListener(StateListener listener) {
    this.stateListener = listener;
  }

  @Override
  public void setEnabled(boolean enable) {
    // With no id or manager the call is a no-op and torchOn keeps its value.
    if (cameraId != null && cameraManager != null) {
      try {
        cameraManager.setTorchMode(cameraId, enable);
        // Set from the request right away; the callback later overwrites it with the reported
        // state, and every failure below forces false.
        torchOn = enable;
      } catch (CameraAccessException e) {
        torchOn = false;
        Log.e(DEBUG_TAG, "has exception");
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        torchOn = false;
        Log.e(DEBUG_TAG, "has IllegalArgumentException");
        e.printStackTrace();
      } catch (Exception e) {
        torchOn = false;
        Log.e(DEBUG_TAG, "unexpected exception");
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean isStrengthMax() {
    return maxStrength;
  }

  @Override
  public int getLevel() {
    return level;
  }

  @Override
  public void setLevel(int level) {
    // Below API 33 levels are not applied at all.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return;
    }
    if (cameraId == null || cameraManager == null) {
      Log.e(DEBUG_TAG, "mCameraId or CameraManager was null");
    } else {
      // Locks on the class object, so level changes are serialised across all instances.
      synchronized (Camera2Torch.class) {
        if (characteristics == null) {
          try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
          } catch (CameraAccessException e) {
            Log.e(DEBUG_TAG, "setAndroidFlashLightLevel e: " + e.getMessage());
            e.printStackTrace();
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(DEBUG_TAG, "setAndroidFlashLightLevel e: " + e.getMessage());
          }
        }
        
        boolean unsupported;
        try {
          String modelStr = DeviceUtils.getFlymeModel();
          // Listed models, or isModelM2531, take the strength path; the rest only switch the torch
          // on.
          unsupported = Arrays.stream(unsupportedModels)
              .anyMatch(s -> matchesModel(modelStr, s))
              || DeviceUtils.isModelM2531();
          if (!unsupported) {
            cameraManager.setTorchMode(cameraId, true);
            // The level field is left unchanged on this path, and isLevelSupported turns false
            // from here on.
            plainTorchMode = false;
          } else {
            Log.i(DEBUG_TAG, " , setBrightnessLevel.openOriginAndroidLevel = " + level);
            setStrengthLevel(level);
          }
        } catch (Exception e) {
          // Failures from the model lookup or from setTorchMode are printed and swallowed.
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public boolean isLevelSupported() {
    return plainTorchMode;
  }

  @Override
  public boolean isOpen() {
    return torchOn;
  }
  
  @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
  private void setStrengthLevel(int level) {
    if (characteristics == null) {
      return;
    }
    Integer maxLevel = characteristics.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
    if (maxLevel == null) {
      Log.e(DEBUG_TAG, "mCharacteristics get maxLevel null.");
      return;
    }
    // Integer halving: a max of 10 gives mid 5 and min 2. The min never drops below 1, the lowest
    // strength the call accepts.
    int midLevel = maxLevel / 2;
    int minLevel = Math.max(1, midLevel / 2);
    // Values other than 1, 2 or 3 match no case, so nothing is called and level is unchanged; each
    // case stores level only after its call succeeds.
    switch (level) {
      case 1:
        try {
          cameraManager.turnOnTorchWithStrengthLevel(cameraId, minLevel);
          this.level = 1;
        } catch (CameraAccessException | IllegalArgumentException e) {
          e.printStackTrace();
        }
        break;
      case 2:
        try {
          cameraManager.turnOnTorchWithStrengthLevel(cameraId, midLevel);
          this.level = 2;
        } catch (CameraAccessException | IllegalArgumentException e) {
          e.printStackTrace();
        }
        break;
      case 3:
        try {
          cameraManager.turnOnTorchWithStrengthLevel(cameraId, maxLevel);
          this.level = 3;
        } catch (CameraAccessException | IllegalArgumentException e) {
          e.printStackTrace();
        }
        break;
    }
  }
  
  /**
   * Not part of TorchController: re-reads the first camera id, replaces cameraId (even after
   * release) and switches that torch off.
   */
  public void resetTorch() {
    try {
      if (cameraManager.getCameraIdList() != null && cameraManager.getCameraIdList().length > 0) {
        cameraId = (cameraManager.getCameraIdList())[0];
        cameraManager.setTorchMode(cameraId, false);
      } else {
        Log.e(DEBUG_TAG, "getCameraIdList.length = 0");
      }
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void release() {
    if (callbackRegistered) {
      callbackRegistered = false;
      cameraManager.unregisterTorchCallback(torchCallback);
    }
    cameraId = null;
    stateListener = null;
  }
}
