/*
 * Wraps a camera class looked up by name through ReflectHelper in static helpers. openCamera
 * returns an opaque handle, and the other methods take that handle and call its methods by name.
 * Failures are logged and swallowed, and methods that return a value give 0 instead. The two
 * abstract InvocationHandler classes become dynamic proxies for the looked-up listener interfaces,
 * so calls from the handle reach onStatusChanged and onError. The interface classes and the camera
 * id are looked up once and cached in static fields.
 */
package camera.torch;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.device.ReflectHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MeizuCameraProxy {
  private static final String DEBUG_TAG = "MeizuCameraProxy";
  
  /**
   * Cached interface classes, filled on the first successful lookup and reused by every later
   * proxy.
   */
  private static Class<?> errorCallbackClass;
  private static Class<?> statusListenerClass;
  
  /**
   * Every call on the proxy passes through invoke; only onFlashLightStatus is forwarded, and all
   * other calls return null.
   */
  public static abstract class FlashLightStatusListener implements InvocationHandler {
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String methodName = method.getName();
      Log.i(DEBUG_TAG, "FlashLightStatusListener method name = " + methodName);
      if (TextUtils.equals("onFlashLightStatus", methodName)) {
        // Unboxes the first argument; a non-Integer there throws ClassCastException out of invoke.
        int status = (int) args[0];
        Log.i(DEBUG_TAG, "parameter = " + args[0]);
        onStatusChanged(status);
      }
      return null;
    }
    
    public abstract void onStatusChanged(int status);
  }
  
  /**
   * Same pattern as the status listener: only onError is forwarded, with its first argument
   * unboxed to int.
   */
  public static abstract class MeizuCameraErrorCallback implements InvocationHandler {
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (TextUtils.equals("onError", method.getName())) {
        int errorCode = (int) args[0];
        onError(errorCode);
      }
      return null;
    }
    
    public abstract void onError(int code);
  }
  
  /**
   * Passed as the first int argument to closeFlashLight, getMaxFlashLightLevel and
   * setFlashLightLevel.
   */
  private static final int FLASH_LIGHT_COLORTEMP = 0;
  private static Integer flashLightCameraId;
  /**
   * Synchronized and cached: read once from the static field FLASH_LIGHT_PREFER_ID, falling back
   * to 4 when the value is null or the lookup throws.
   */
  private static synchronized int getFlashLightCameraId() {
    if (flashLightCameraId == null) {
      try {
        flashLightCameraId = (Integer) ReflectHelper.forName("com.meizu.camera.MeizuCamera")
            .getFieldValue("FLASH_LIGHT_PREFER_ID");
        if (flashLightCameraId == null) {
          flashLightCameraId = 4;
        }
      } catch (Exception e) {
        flashLightCameraId = 4;
        Log.e(DEBUG_TAG, "getCameraId failed");
        e.printStackTrace();
      }
    }
    return flashLightCameraId;
  }
  
  public static void closeFlashLight(Object object) {
    try {
      ReflectHelper.wrap(object).callWithTypes("closeFlashLight", new Pair<>(FLASH_LIGHT_COLORTEMP, int.class));
    } catch (Exception e) {
      Log.i(DEBUG_TAG, "closeFlashLight failed", e);
    }
  }
  
  /**
   * Returns 0 on any failure, which callers cannot tell apart from a real state of 0.
   */
  public static int getFlashState(Object object) {
    try {
      return (int) ReflectHelper.wrap(object).call("getFlashState").get();
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }
  
  /**
   * Also returns 0 on failure, without logging.
   */
  public static int getMaxFlashLightLevel(Object object) {
    try {
      return (int) ReflectHelper.wrap(object).callWithTypes("getMaxFlashLightLevel", new Pair<>(FLASH_LIGHT_COLORTEMP, int.class))
          .get();
    } catch (Exception ignored) {
      return 0;
    }
  }
  
  /**
   * No catch here, so reflection failures propagate to the caller; the int.class type pins the int
   * overload of open.
   */
  public static Object openCamera() {
    Object obj = ReflectHelper.forName("com.meizu.camera.MeizuCamera")
        .callWithTypes("open", new Pair<>(getFlashLightCameraId(), int.class))
        .get();
    return obj;
  }
  
  public static void openTorch(Object object) {
    try {
      ReflectHelper.wrap(object).call("openTorch");
    } catch (Exception e) {
      Log.i(DEBUG_TAG, "openTorch failed", e);
    }
  }
  
  public static void releaseCamera(Object object) {
    try {
      ReflectHelper.wrap(object).call("release");
    } catch (Exception e) {
      Log.i(DEBUG_TAG, "release failed", e);
    }
  }
  
  /**
   * The level i is passed as the second int argument.
   */
  public static void setFlashLightLevel(Object object, int i) {
    try {
      ReflectHelper.wrap(object).callWithTypes("setFlashLightLevel",
          new Pair<>(FLASH_LIGHT_COLORTEMP, int.class),
          new Pair<>(i, int.class));
    } catch (Exception e) {
      Log.i(DEBUG_TAG, "setFlashLightLevel failed, level : " + i, e);
    }
  }
  
  public static void setFlashLightStatusListener(Object object, FlashLightStatusListener listener) {
    try {
      if (statusListenerClass == null) {
        Class<?> listenerClass = (Class<?>) ReflectHelper.forName("com.meizu.camera.MeizuCamera$FlashLightStatusListener").get();
        statusListenerClass = listenerClass;
      }
      
      // The proxy uses the interface's own class loader; each call creates a new proxy, so a fresh
      // listener object is installed every time.
      Object listenerObject = Proxy.newProxyInstance(
              statusListenerClass.getClassLoader(),
              new Class[]{statusListenerClass},
              listener
          );
      
      ReflectHelper.wrap(object)
          .callWithArgs("setFlashLightStatusListener", new Object[]{listenerObject});
      Log.i(DEBUG_TAG, "called setFlashLightStatusListener");
    } catch (Exception e) {
      Log.e(DEBUG_TAG, "setFlashLightStatusListener failed", e);
    }
  }
  
  public static void setMeizuCameraErrorCallback(Object object, MeizuCameraErrorCallback meizuCameraErrorCallback) {
    try {
      if (errorCallbackClass == null) {
        Class<?> callbackClass = (Class<?>) ReflectHelper.forName("com.meizu.camera.MeizuCamera$MeizuCameraErrorCallback").get();
        errorCallbackClass = callbackClass;
      }
      // Same proxy construction as the status listener; the handle then receives the proxy through
      // setMeizuCameraErrorCallback.
      Object callbackObject = Proxy.newProxyInstance(
              errorCallbackClass.getClassLoader(),
              new Class[]{errorCallbackClass},
              meizuCameraErrorCallback
          );
      ReflectHelper.wrap(object)
          .callWithArgs("setMeizuCameraErrorCallback", new Object[]{callbackObject});
    } catch (Exception e) {
      Log.e(DEBUG_TAG, "setMeizuCameraErrorCallback failed", e);
    }
  }
  
}
