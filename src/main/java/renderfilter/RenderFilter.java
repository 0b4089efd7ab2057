/*
 * Singleton that holds process-wide render filter state. It chooses a blur filter implementation
 * from cost estimates, mirrors three global boolean settings into static flags, and keeps weak
 * references to registered functors keyed by native pointer. init must run first; it registers
 * memory trim callbacks that call invokeFunctor on each live FunctorImpl when the trim level is
 * high enough, and checkInitialized throws until then.
 */
package renderfilter;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.alnovia.renderfilter.functor.Functor;
import com.alnovia.renderfilter.functor.FunctorImpl;

import app.error.RenderException;

import renderfilter.effect.GaussianBlurFilter;
import renderfilter.effect.KawaseBlurFilter;
import renderfilter.effect.SingleInputFilter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import util.GlobalBooleanSetting;
import util.ReflectionUtils;
import util.SettingObserver;

public class RenderFilter {
    /**
     * These static flags are written by the setting observers created in init; until then they
     * keep their default, false.
     */
    public static boolean debugFunctor;
    public static boolean disabled;
    public static boolean assertNoErrors;
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RenderFilter instance = null;

    private SettingObserver<Boolean> assertNoErrorsPref;
    private SettingObserver<Boolean> debugFunctorPref;
    private SettingObserver<Boolean> disabledPref;

    private Context appContext;
    /**
     * A second functor with the same native pointer replaces the first. The weak values let
     * functors be collected without unregistering, which leaves cleared entries in the map.
     */
    private final HashMap<Long, WeakReference<Functor>> functorMap = new HashMap<>();
    private boolean initialized = false;

    private RenderFilter() {
    }

    private final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {

        @Override
        public void onTrimMemory(int i) {
            if (shouldTrimFunctors(i)) {
                // Entries whose referent was collected yield null and fail the instanceof check,
                // so they are skipped, not removed.
                Iterator<WeakReference<Functor>> it = functorMap.values().iterator();
                while (it.hasNext()) {
                    Functor functor = it.next().get();
                    if (functor instanceof FunctorImpl) {
                        ((FunctorImpl) functor).invokeFunctor();
                    }
                }
            }
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {

        }

        @Override
        public void onLowMemory() {

        }
    };

    public static SingleInputFilter createFilter(int filterType, float blurRadius, float downscale, int passes) {
        // Type 0 is Kawase and 1 is Gaussian; the default label comes first but still matches only
        // the other values, which go to createAdaptiveFilter.
        switch (filterType) {
            default:
                return createAdaptiveFilter(blurRadius, downscale, passes);
            case 0:
                return new KawaseBlurFilter(blurRadius, downscale, passes);
            case 1:
                return new GaussianBlurFilter(blurRadius);
        }
    }

    public static SingleInputFilter createDefaultFilter(float blurRadius, float downscale, int passes) {
        return createFilter(0, blurRadius, downscale, passes);
    }

    /**
     * Kawase load is 8 × (downscale/0.5)² × passes/7. Gaussian load is 38·√(r/30) up to radius 30
     * and 38/(r/30)² beyond it. The lower load wins, and ties go to Gaussian. Example: downscale
     * 0.25, 7 passes, radius 20 gives Kawase 2 against Gaussian ≈ 31.0, so Kawase. With downscale
     * 0.5 and 7 passes, Kawase is 8: radius 1 gives Gaussian ≈ 6.94, so Gaussian, and radius 60
     * gives 9.5, so Kawase.
     */
    public static SingleInputFilter createAdaptiveFilter(float blurRadius, float downscale, int passes) {
        float downscaleRatio = downscale / 0.5f;
        float kawaseLoad = 8 * downscaleRatio * downscaleRatio * (passes / 7f);
        float gaussianLoad;
        // radius在(0, 30]时按 y = a * sqrt(x) 估算, load(30) = 38
        if (blurRadius <= 30) {
            float a = (float) (38d * Math.sqrt(blurRadius) / Math.sqrt(30));
            gaussianLoad = a;
        } else {
            float x = blurRadius / 30f;
            gaussianLoad = 38 / (x * x);
        }
        Log.v("RenderFilter", "choose " + (kawaseLoad < gaussianLoad ? "KawaseBlur" : "GaussianBlur")
                + " Filter, kawaseLoad=" + kawaseLoad
                + ", gaussianLoad=" + gaussianLoad
                + ", blurRadius=" + blurRadius
                + ", downscale=" + downscale
                + ", maxPasses=" + passes
        );

        if (kawaseLoad < gaussianLoad) {
            return new KawaseBlurFilter(blurRadius, downscale, passes);
        } else {
            return new GaussianBlurFilter(blurRadius);
        }

    }

    public static RenderFilter getInstance() {
        if (instance == null) {
            synchronized (RenderFilter.class) {
                if (instance == null) {
                    instance = new RenderFilter();
                }
            }
        }
        return instance;
    }


    private static void setDebugFunctor(Boolean value) {
        debugFunctor = value;
    }

    private static void setDisabled(Boolean value) {
        disabled = value;
    }

    private static void setAssertNoErrors(Boolean value) {
        assertNoErrors = value;
    }

    /**
     * Levels of 80 and above always trim. Levels 60 to 79 trim only when the reflective
     * isHighEndGfx check returns false or fails, because a failure leaves it false. For example,
     * level 60 on a device that reports high-end graphics returns false.
     */
    public static boolean shouldTrimFunctors(int level) {
        boolean only = false;
        if (level >= 80) {
            only = true;
        } else {
            boolean isHighEndGfx = false;
            try {
                isHighEndGfx = (boolean) ReflectionUtils.forClass(ActivityManager.class)
                        .getMethod("isHighEndGfx")
                        .invoke(null);
            } catch (Exception ignore) {
            }
            if (level >= 60 && !isHighEndGfx) {
                only = true;
            }
        }
        return only;
    }

    public void checkInitialized() {
        // Only appContext is tested, so this throws until init has run once.
        if (appContext == null) {
            throw new RenderException("mAppContext = null, pls call RenderFilter.getInstance().init(context) first");
        }
    }

    public Context getAppContext() {
        checkInitialized();
        return appContext;
    }

    /**
     * A null context throws, and every call after the first returns at once, so later contexts are
     * ignored. Only the application context is stored, so a passed activity is not retained.
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        if (initialized) {
            return;
        }
        initialized = true;
        appContext = context.getApplicationContext();
        appContext.registerComponentCallbacks(componentCallbacks);
        // Each observer gets a setting key, a setter that writes the matching static flag, and
        // that flag's current value as its default.
        debugFunctorPref = new GlobalBooleanSetting(
                appContext,
                "render_filter_debug_functor",
                $ -> setDebugFunctor($),
                debugFunctor
        );
        disabledPref = new GlobalBooleanSetting(
                appContext,
                "render_filter_disable",
                $ -> setDisabled($),
                disabled
        );
        assertNoErrorsPref = new GlobalBooleanSetting(
                appContext,
                "render_filter_assert_no_errors",
                $ -> setAssertNoErrors($),
                assertNoErrors
        );
    }

    public void registerFunctor(Functor functor) {
        // Unregistering removes by the same key, so it finds the entry only while the functor
        // reports the same native pointer it had at registration.
        functorMap.put(functor.getNativePtr(), new WeakReference<>(functor));
    }

    public void unregisterFunctor(Functor functor) {
        functorMap.remove(functor.getNativePtr());
    }
}
