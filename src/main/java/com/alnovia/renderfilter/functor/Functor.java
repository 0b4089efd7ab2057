/*
 * Base for Java objects that stand for a native draw functor. The constructor asks a subclass for
 * a native pointer, wraps the caller's RenderCallback in a tracing decorator, and throws if no
 * pointer came back. On the UI thread, draw resolves a canvas method through the subclass once and
 * passes it the pointer. Native code later calls the static onSync, onDraw, onInvoke and
 * onContextDestroyed hooks on the render thread. These resolve the Functor from a weak reference,
 * or else from the shared functorMap that subclasses fill while finalising, and forward to the
 * callback.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;

import androidx.annotation.Keep;
import com.alnovia.renderfilter.annotation.RenderThread;
import androidx.annotation.UiThread;

import app.error.RenderException;

import renderfilter.RenderFilter;

import util.FunctorAction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class Functor {
    static {
        // Static initialisers run in textual order, so the library is loaded before native_init
        // runs in the second static block.
        System.loadLibrary("renderfilter");
    }

    @Keep
    private native static void native_init();

    /**
     * Holds functors that are being finalised, keyed by native pointer, so render-thread hooks can
     * still reach one after its weak reference clears; every access is under the Functor.class
     * lock.
     */
    protected static final HashMap<Long, Functor> functorMap = new HashMap<>();
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so it is resolved once on the first draw and shared by every subclass; this holds
     * when all instances come from FunctorFactory, which picks one subclass per SDK level.
     */
    private static Method callDrawMethod;

    static {
        native_init();
    }

    /**
     * Boxed so that null can mark a functor whose native side has been released.
     */
    protected Long nativePtr;
    protected final RenderCallback callback;

    /**
     * 构建Functor, 被多个线程访问
     *
     * @param callback 渲染功能回调, 被Render线程访问
     */
    public Functor(RenderCallback callback) {
        RenderFilter.getInstance().checkInitialized();
        if (callback == null) {
            throw new IllegalArgumentException("callback can't be null");
        }
        // The pointer is set before the wrapper is built so trace names carry its value. A null
        // pointer is passed as 0 to avoid an unboxing error, and the check below then throws.
        nativePtr = createNativeFunctor();
        this.callback = new TracingCallback(nativePtr == null ? 0L : nativePtr, callback);
        if (!hasNativePtr()) {
            throw new RenderException("createFunctor failed, mNativePtr=" + nativePtr);
        }
    }

    protected abstract Long createNativeFunctor();

    protected abstract void destroyNativeFunctor();

    protected abstract Method createCallDrawMethod() throws Exception;

    protected abstract void invokeCallDrawMethod(Method callDrawMethod, Canvas canvas) throws Exception;

    /**
     * 在UI线程中调用
     */
    @UiThread
    public boolean draw(Canvas canvas) {
        // Resolved lazily and then reused; a failed lookup throws RenderException instead of
        // returning false.
        if (callDrawMethod == null) {
            try {
                callDrawMethod = createCallDrawMethod();
            } catch (Exception e) {
                throw new RenderException("createCallDrawFunctorMethod failed", e);
            }
        }
        // A functor whose pointer was cleared during finalisation draws nothing and reports false.
        if (!hasNativePtr()) {
            return false;
        }
        try {
            invokeCallDrawMethod(callDrawMethod, canvas);
            return true;
        } catch (Exception e) {
            Log.e("RenderFilter", "invokeCallDrawFunctor failed", e);
        }
        return false;
    }

    public Long getNativePtr() {
        return nativePtr;
    }

    /**
     * Both null and 0 count as having no native functor.
     */
    protected boolean hasNativePtr() {
        return nativePtr != null && nativePtr != 0L;
    }

    /**
     * Tries the weak reference from native code first. If it is null or cleared, looks in
     * functorMap under the lock, so a functor that is mid-finalisation still gets its callback. If
     * neither finds it, the call is logged with a stack trace and dropped.
     */
    private static void dispatch(WeakReference<Functor> weakRef, long functor, FunctorAction<Functor> action) {
        Functor ref = weakRef == null ? null : weakRef.get();
        if (ref == null) {
            synchronized (Functor.class) {
                ref = functorMap.get(functor);
            }
            if (ref == null) {
                Log.e("RenderFilter", "functor recycled, skip, functor=" + functor, new Exception());
                return;
            }
        }
        action.accept(ref);
    }

    // ****************** Functions below are called from GLES Render ****************** //

    @Keep
    @RenderThread
    private static void onContextDestroyed(WeakReference<Functor> weakRef, long functor) {
        dispatch(weakRef,functor, Functor::invokeContextDestroyed);
    }

    private static void invokeContextDestroyed(Functor ref) {
        ref.callback.onContextDestroyed();
    }

    @Keep
    @RenderThread
    private static void onDraw(WeakReference<Functor> weakRef, DrawGlInfo drawGlInfo, long functor) {
        dispatch(weakRef, functor, ref -> invokeDraw(drawGlInfo, ref));
    }

    private static void invokeDraw(DrawGlInfo drawGlInfo, Functor ref) {
        ref.callback.onDraw(drawGlInfo);
    }

    @Keep
    @RenderThread
    private static void onSync(WeakReference<Functor> weakRef, long functor) {
        dispatch(weakRef, functor, Functor::invokeSync);
    }

    private static void invokeSync(Functor ref) {
        ref.callback.onSync();
    }


    @Keep
    @RenderThread
    protected static void onInvoke(WeakReference<Functor> weakRef, boolean onRelease, long functor) {
        dispatch(weakRef, functor, ref -> invokeOnInvoke(onRelease, ref));
    }

    private static void invokeOnInvoke(boolean onRelease, Functor ref) {
        ref.callback.onInvoke(onRelease);
    }

    // ****************** For tracing ****************** //

    private static class TracingCallback implements RenderCallback {

        /**
         * Decorator around every user callback. Each hook opens a systrace section named by hook
         * and functor id, logs when RenderFilter.debugFunctor is set, and forwards to this
         * delegate. The section is closed in finally, so an exception from the delegate still
         * balances begin and end.
         */
        private final RenderCallback delegate;

        private final String drawTraceName;
        private final String syncTraceName;
        private final String invokeTraceName;
        private final String destroyTraceName;
        private final long functorId;

        public TracingCallback(long functorId, RenderCallback delegate) {
            this.functorId = functorId;
            // Names are built once here, so no per-call string building happens for the trace
            // sections.
            this.drawTraceName = "RenderFilter-onDraw-" + functorId;
            this.syncTraceName = "RenderFilter-onSync-" + functorId;
            this.invokeTraceName = "RenderFilter-onInvoke-" + functorId;
            this.destroyTraceName = "RenderFilter-onContextDestroyed-" + functorId;
            this.delegate = delegate;
        }

        /**
         * String.format runs only when the debug flag is set, but the varargs array is still
         * allocated on every call.
         */
        private void logCall(String method, String format, Object... args) {
            if (RenderFilter.debugFunctor) {
                Log.v("RenderFilter", "[" + method + "], " + String.format(format, args));
            }
        }

        @Override
        public void onSync() {
            try {
                Trace.beginSection(syncTraceName);
                logCall("onSync", "functor=%d", functorId);
                delegate.onSync();
            } finally {
                Trace.endSection();
            }
        }

        @Override
        public void onDraw(DrawGlInfo drawGlInfo) {
            try {
                Trace.beginSection(drawTraceName);
                logCall("onDraw", "drawGlInfo=%s, functor=%d", drawGlInfo, functorId);
                delegate.onDraw(drawGlInfo);
            } finally {
                Trace.endSection();
            }
        }

        @Override
        public void onContextDestroyed() {
            try {
                Trace.beginSection(destroyTraceName);
                logCall("onContextDestroyed", "functor=%d", functorId);
                delegate.onContextDestroyed();
            } finally {
                Trace.endSection();
            }
        }

        @Override
        public void onInvoke(boolean onRelease) {
            try {
                Trace.beginSection(invokeTraceName);
                logCall("onInvoke", "functor=%d", functorId);
                delegate.onInvoke(onRelease);
            } finally {
                Trace.endSection();
            }
        }
    }
}
