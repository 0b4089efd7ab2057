package com.meizu.flyme.toolbox.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.functor.Functor;
import com.alnovia.renderfilter.functor.FunctorApi31Impl;
import com.alnovia.renderfilter.functor.FunctorImpl;
import com.meizu.flyme.toolbox.AppApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import renderfilter.RenderFilter;

/**
 * The host's part of the blur library: a stand-in for its native functor library (librenderfilter)
 * and for the render thread that draws the functors. Robolectric has no GL, so a frame runs the
 * Java side of every functor (sync, then draw) and GL draws nothing.
 *
 * The shadows are registered in robolectric.properties, which makes Robolectric instrument the
 * functor classes: System.loadLibrary becomes a no-op and the natives below take over.
 */
public final class RenderHost {
    /** Live functors by native id, as the native library holds them. */
    private static final Map<Long, WeakReference<Functor>> functors = new LinkedHashMap<>();
    private static long nextId = 1;

    private RenderHost() {
    }

    private static synchronized long create(WeakReference<Functor> functor) {
        long id = nextId++;
        functors.put(id, functor);
        return id;
    }

    private static synchronized void destroy(long id) {
        functors.remove(id);
    }

    /**
     * One frame of the render thread: every live functor gets onSync and onDraw with the info,
     * through Functor's callbacks as the native library calls them.
     */
    public static synchronized void renderFrame(DrawGlInfo info) {
        for (Map.Entry<Long, WeakReference<Functor>> entry : functors.entrySet()) {
            ClassParameter<WeakReference> ref = ClassParameter.from(WeakReference.class, entry.getValue());
            ClassParameter<Long> id = ClassParameter.from(long.class, entry.getKey());
            ReflectionHelpers.callStaticMethod(Functor.class, "onSync", ref, id);
            ReflectionHelpers.callStaticMethod(Functor.class, "onDraw", ref,
                    ClassParameter.from(DrawGlInfo.class, info), id);
        }
    }

    /** A draw of the whole clip of a width x height surface. */
    public static DrawGlInfo drawInfo(int width, int height) {
        DrawGlInfo info = new DrawGlInfo();
        info.width = width;
        info.height = height;
        info.clipRight = width;
        info.clipBottom = height;
        return info;
    }

    @Implements(Functor.class)
    public static class ShadowFunctor {
        @Implementation
        protected static void native_init() {
        }
    }

    @Implements(FunctorImpl.class)
    public static class ShadowFunctorImpl {
        @Implementation
        protected long native_create_functor(WeakReference<Functor> weakRef) {
            return create(weakRef);
        }

        @Implementation
        protected void native_destroy_functor(long functor) {
            destroy(functor);
        }
    }

    @Implements(FunctorApi31Impl.class)
    public static class ShadowFunctorApi31Impl {
        @Implementation
        protected int native_create_functor(WeakReference<Functor> weakRef) {
            return (int) create(weakRef);
        }

        @Implementation
        protected void native_destroy_functor(int functor) {
            destroy(functor);
        }

        @Implementation
        protected static void native_set_function_table(long table) {
        }
    }

    /**
     * The app's start as the platform runs it: a fresh process, then the manifest's content
     * providers (InitializationProvider among them) before Application.onCreate. Robolectric keeps
     * static state from test to test and creates manifest providers only when they are first
     * asked for, so this shadow does both before the app's own onCreate.
     */
    @Implements(AppApplication.class)
    public static class ShadowAppApplication extends ShadowApplication {
        @RealObject
        private AppApplication app;

        @Implementation
        protected void onCreate() throws Exception {
            freshProcess();
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
            reflector(AppApplicationReflector.class, app).onCreate();
        }
    }

    @ForType(AppApplication.class)
    interface AppApplicationReflector {
        @Direct
        void onCreate();
    }

    /** The blur library's process-wide state as a new process has it. */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(RenderFilter.class, "instance", null);
        RenderFilter.debugFunctor = false;
        RenderFilter.disabled = false;
        RenderFilter.assertNoErrors = false;
        synchronized (RenderHost.class) {
            functors.clear();
        }
    }
}
