/*
 * Shared base for the pre-API-31 functors, which use a long native pointer. A functor is
 * registered with RenderFilter on construction. When finalised, it is unregistered, placed in
 * functorMap, and passed to the framework's invokeFunctor through reflection. Then, 3000 ms later
 * on the main thread, its native functor is destroyed and the map entry removed, so destruction is
 * deferred rather than done inside finalize.
 */
package com.alnovia.renderfilter.functor;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;

import app.error.RenderException;

import renderfilter.RenderFilter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

import util.ReflectionUtils;

public abstract class FunctorImpl extends Functor {

    public FunctorImpl(RenderCallback callback) {
        super(callback);
        // Registration runs only after the base constructor succeeds, so a functor whose native
        // creation failed is never registered.
        RenderFilter.getInstance().registerFunctor(this);
    }

    @Keep
    private native void native_destroy_functor(long renderer);

    @Keep
    private native long native_create_functor(WeakReference<Functor> weakRef);

    @Override
    protected Long createNativeFunctor() {
        return native_create_functor(new WeakReference<>(this));
    }

    @Override
    protected void destroyNativeFunctor() {
        native_destroy_functor(nativePtr);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Unlike the API 31 variant, nativePtr stays set here because removeFromFunctorMap
            // needs it later to destroy the native functor.
            if (hasNativePtr()) {
                RenderFilter.getInstance().unregisterFunctor(this);
                synchronized (Functor.class) {
                    functorMap.put(nativePtr, this);
                }
                // If invokeFunctor throws, super.finalize still runs in finally, but the delayed
                // removal below is not scheduled.
                invokeFunctor();

                mainHandler.postDelayed(this::removeFromFunctorMap, 3000);
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Destroys the native functor and clears nativePtr before removing the entry, all under the
     * Functor.class lock, so render-thread dispatch never sees a half-removed entry.
     */
    private void removeFromFunctorMap() {
        synchronized (Functor.class) {
            Long key = null;
            for (Map.Entry<Long, Functor> entry : functorMap.entrySet()) {
                if (entry.getValue() == this) {
                    entry.getValue().destroyNativeFunctor();
                    entry.getValue().nativePtr = null;

                    key = entry.getKey();
                    break;
                }
            }
            if (null != key) {
                functorMap.remove(key);
            }
        }
    }

    // ************* invokeFunctor ***************

    private static Method invokeFunctorMethod;

    @SuppressLint("ObsoleteSdkInt")
    public void invokeFunctor() {
        // Below API 29 the method comes from ThreadedRenderer and on API 29 to 30 from
        // HardwareRenderer. On API 31 and up neither branch matches, so the field stays null and
        // each call repeats this check and then only logs.
        if (invokeFunctorMethod == null) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // ThreadedRenderer#invokeFunctor
                    invokeFunctorMethod = ReflectionUtils.forName("android.view.ThreadedRenderer")
                            .getMethod("invokeFunctor", long.class, boolean.class)
                            .method();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // HardwareRenderer.java#invokeFunctor
                    invokeFunctorMethod = ReflectionUtils.forName("android.graphics.HardwareRenderer")
                            .getMethod("invokeFunctor", long.class, boolean.class)
                            .method();
                }
            } catch (Exception e) {
                throw new RenderException("createInvokeFunctorMethod failed", e);
            }
        }
        if (!hasNativePtr()) {
            return;
        }
        if (invokeFunctorMethod != null) {
            try {
                // The static framework method takes a null receiver, the native pointer and false.
                invokeFunctorMethod.invoke(null, nativePtr, false);
            } catch (Exception e) {
                throw new RenderException("invokeFunctor failed", e);
            }
        } else {
            Log.e("RenderFilter", "sInvokeFunctorMethod is null");
        }
    }

}
