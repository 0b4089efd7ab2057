/*
 * Functor for API 31 and later, where the native side is addressed by an int handle. A static
 * block loads a draw-function table once per process, from HardwareRenderer or else from the
 * WebView provider's class loader, and hands it to native code. Drawing goes through
 * RecordingCanvas.drawWebViewFunctor(int). On finalisation the native functor is destroyed at
 * once, and the object stays in functorMap for 3000 ms.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

import util.ReflectionUtils;

public class FunctorApi31Impl extends Functor {
    static {
        long functionTable = loadDrawFunctionTable();
        // A zero table means both lookups failed; that is only logged, and class loading
        // continues.
        if (functionTable != 0) {
            native_set_function_table(functionTable);
        } else {
            Log.e("RenderFilter", "getDrawFnFunctionTable failed, functionTable=0");
        }
    }

    public FunctorApi31Impl(RenderCallback callback) {
        super(callback);
    }

    private static long loadDrawFunctionTable() {
        try {
            // android.graphics.HardwareRenderer#getDrawFnFunctionTable, Api 31+
            long functionTable = (Long) ReflectionUtils.forClass(HardwareRenderer.class)
                    .getMethod("getDrawFnFunctionTable")
                    .invoke(null);
            Log.d("RenderFilter", "load function table from HardwareRenderer!");
            return functionTable;
        } catch (Throwable ignore) {
            try {
                ClassLoader webViewClassLoader = WebView.getWebViewClassLoader();
                if (webViewClassLoader != null) {
                    Log.d("RenderFilter", "load function table from WebView.apk");
                    long functionTable = (Long) ReflectionUtils.forNameIn(webViewClassLoader, "com.android.webview.chromium.DrawFunctor")
                            .getMethod("nativeGetFunctionTable").invoke(null);
                    return functionTable;
                }
            } catch (Throwable ignore1) {
            }
            return 0L;
        }
    }

    @Override
    protected Method createCallDrawMethod() throws Exception {
        return ReflectionUtils.forName("android.graphics.RecordingCanvas")
                .getMethod("drawWebViewFunctor", int.class)
                .method();
    }

    @Override
    protected void invokeCallDrawMethod(Method callDrawMethod, Canvas canvas) throws Exception {
        // The Long holds an int handle widened in createNativeFunctor, so intValue() recovers it
        // exactly; draw has already checked that the pointer is not null.
        callDrawMethod.invoke(canvas, nativePtr.intValue());
    }

    @Override
    protected Long createNativeFunctor() {
        // The int handle is widened to fit the shared Long field; a handle of 0 makes the base
        // constructor throw.
        return (long) native_create_functor(new WeakReference<>(this));
    }

    @Override
    protected void destroyNativeFunctor() {
        native_destroy_functor(nativePtr.intValue());
    }

    /**
     * Puts this object in functorMap before destroying the native side, so hooks that arrive after
     * the weak reference has cleared still find it. nativePtr is then nulled so that draw and
     * hasNativePtr treat the functor as gone.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (hasNativePtr()) {
                synchronized (Functor.class) {
                    functorMap.put(nativePtr, this);
                }
                destroyNativeFunctor();
                nativePtr = null;

                // After 3000 ms on the main thread the map entry is dropped, which releases the
                // map's strong reference.
                mainHandler.postDelayed(this::removeFromFunctorMap, 3000);
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * The key can't be taken from nativePtr because finalize already set it to null, so the entry
     * is found by an identity scan.
     */
    private void removeFromFunctorMap() {
        synchronized (Functor.class) {
            Long key = null;
            for (Map.Entry<Long, Functor> entry : functorMap.entrySet()) {
                if (entry.getValue() == this) {
                    key = entry.getKey();
                    break;
                }
            }
            if (null != key) {
                functorMap.remove(key);
            }
        }
    }

    @Keep
    private native void native_destroy_functor(int functor);

    @Keep
    private native int native_create_functor(WeakReference<Functor> weakRef);

    @Keep
    private static native void native_set_function_table(long ftable);
}
