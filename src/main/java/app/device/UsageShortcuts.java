/*
 * Reports as analytics events which of nine tool shortcuts exist, once for each new calendar day.
 * initUsageShortcuts starts a new background thread on every call. The thread compares the
 * first-start time saved in toolbox_shared_prefs with today's date. Only when the date has moved
 * on does it store the current time and check each shortcut through ShortcutProvider.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.Time;

import app.shortcut.ShortcutProvider;

public class UsageShortcuts {

    /**
     * Silences the lint warning about commit; the synchronous write runs on this background thread
     * rather than on the caller's.
     */
    @SuppressLint("ApplySharedPref")
    private static class ShortcutThread extends Thread {

        private Context appContext;
        private Resources resources;

        public ShortcutThread(Context context) {
            super("Usage-shortcut-thread");
            // Only the application context is kept, so the thread holds no reference to the
            // Context the caller passed in.
            this.appContext = context.getApplicationContext();
            this.resources = appContext.getResources();
        }

        @Override
        public void run() {
            SharedPreferences sp = appContext.getSharedPreferences("toolbox_shared_prefs", Context.MODE_PRIVATE);
            // Defaults to 0 when never written, which falls in 1970, so the very first run always
            // counts as a new day.
            long preTime = sp.getLong("KEY_ONE_DAY_FIRST_START_TIME", 0);
            Time standardTime = new Time();
            standardTime.set(preTime);
            Time curTime = new Time();
            curTime.setToNow();
            // normalize returns the current time in milliseconds, and that value is what gets
            // stored.
            long nowMillis = curTime.normalize(true);
            // A later year or a later day of the same year counts as new: a stored yearDay of 364
            // against a current yearDay of 0 passes through the year test. Both times use the
            // device's current time zone.
            if (curTime.year > standardTime.year || curTime.yearDay > standardTime.yearDay) {
                // 最新的标记时间不是今天，则当前线程是今天的第一次执行, record time
                sp.edit().putLong("KEY_ONE_DAY_FIRST_START_TIME", nowMillis).commit();
                // The day is marked before any shortcut is checked, so a failure during the checks
                // causes no retry later that day.
                ShortcutProvider shortcutProvider = new ShortcutProvider(appContext);
                // Magnifying glass shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("magnifier"))) {
                    // Every tool sends one event with the same page_main label and value 1; only
                    // the event name differs, and some names differ from the shortcut key, such as
                    // random to randomevent_shortcut and decibel to DBmeter_shortcut.
                    AnalyticsTracker.getInstance(appContext).trackEvent("magnifier_shortcut", "page_main", "1");
                }
                // Flashlight shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("torch"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("torch_shortcut", "page_main", "1");
                }
                // Compass shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("compass"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("compass_shortcut", "page_main", "1");
                }
                // Level shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("level"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("level_shortcut", "page_main", "1");
                }
                // Mirror shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("mirror"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("mirror_shortcut", "page_main", "1");
                }
                // Ruler shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("ruler"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("ruler_shortcut", "page_main", "1");
                }
                // RandomEvent shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("random"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("randomevent_shortcut", "page_main", "1");
                }
                // DB meter shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("decibel"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("DBmeter_shortcut", "page_main", "1");
                }
                // HR meter shortcut
                if (shortcutProvider.exists(shortcutProvider.getShortcut("heart"))) {
                    AnalyticsTracker.getInstance(appContext).trackEvent("heart_shortcut", "page_main", "1");
                }
            }
        }
    }

    /**
     * Each call starts a separate thread; the once-a-day check happens inside the thread, not
     * here.
     */
    public static void initUsageShortcuts(Context context) {
        (new ShortcutThread(context)).start();
    }

}
