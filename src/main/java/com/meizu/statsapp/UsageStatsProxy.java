/*
 * A process-wide singleton that forwards page and event calls to UsageStatsTracker. getInstance
 * builds it once, using double-checked locking on a volatile field; later calls ignore their
 * arguments. Each tracking method does nothing when the tracker is null, which happens on API
 * level 15 or lower, or when both the local flag and tracker.isEnabled are false. Events with a
 * null or empty name are also dropped.
 */
package com.meizu.statsapp;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class UsageStatsProxy {
    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed instance.
     */
    private static volatile UsageStatsProxy instance = null;
    private static Object lock = new Object();
    private Context context;
    private UsageStatsTracker tracker;
    private String packageName;
    private boolean enabled;

    /**
     * Throws for a null context or when the package name is "android". Any other failure of
     * getApplicationContext falls back to the given context.
     */
    private UsageStatsProxy(Context context, boolean enabled, boolean onlyWifiUpload) {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        } else {
            // At API level 15 or lower, no field is set and the tracker stays null, so every
            // tracking call becomes a no-op.
            if (Build.VERSION.SDK_INT > 15) {
                try {
                    this.context = context.getApplicationContext();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (this.context == null) {
                    this.context = context;
                }

                this.packageName = this.context.getPackageName();
                if ("android".equals(this.packageName)) {
                    throw new IllegalArgumentException("This sdk cannot be used in system process.");
                } else {
                    this.enabled = enabled;
                    this.tracker = new UsageStatsTracker(this.context, this.enabled, onlyWifiUpload);
                }
            }

        }
    }

    /**
     * context and enabled matter only on the first call that creates the instance. onlyWifiUpload
     * is always passed as true.
     */
    public static UsageStatsProxy getInstance(Context context, boolean enabled) {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    instance = new UsageStatsProxy(context, enabled, true);
                }
            }
        }

        return instance;
    }

    /**
     * onPageStart passes true and onPageEnd passes false, each stamped with the current time.
     */
    public void onPageStart(String pageName) {
        if (this.tracker != null && (this.enabled || this.tracker.isEnabled())) {
            this.tracker.trackPage(this.packageName, true, pageName, System.currentTimeMillis());
        }
    }

    public void onPageEnd(String pageName) {
        if (this.tracker != null && (this.enabled || this.tracker.isEnabled())) {
            this.tracker.trackPage(this.packageName, false, pageName, System.currentTimeMillis());
        }
    }

    /**
     * Builds a type 1 event. value is wrapped as a single "value" entry only when it is non-empty;
     * otherwise properties stays null and is written as "".
     */
    public void onEvent(String event, String pageName, String value) {
        if (this.tracker != null && (this.enabled || this.tracker.isEnabled()) && !isBlank(event)) {
            Map<String, String> properties = null;
            if (!isBlank(value)) {
                properties = new HashMap();
                properties.put("value", value);
            }

            UsageStatsProxy$Event event1 = new UsageStatsProxy$Event(event, 1, System.currentTimeMillis(), (String)null, this.packageName, pageName, properties, Build.DISPLAY );
            this.tracker.trackEvent(event1);
        }
    }


    /**
     * Builds a type 3 event with no page; the map is passed on unchanged.
     */
    public void onEventWithProperties(String event, Map properties) {
        if (this.tracker != null && (this.enabled || this.tracker.isEnabled()) && !isBlank(event)) {
            UsageStatsProxy$Event event1 = new UsageStatsProxy$Event(event, 3, System.currentTimeMillis(), (String)null, this.packageName, (String)null, properties, Build.DISPLAY );
            this.tracker.trackEvent(event1);
        }
    }

    /**
     * Checks only for null or zero length, so a string such as " " counts as not blank.
     */
    private static boolean isBlank(String str) {
        return str == null || str.length() < 1;
    }

}
