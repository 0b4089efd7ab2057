/*
 * Reads one Settings.Global entry as a Boolean and reports its changes through SettingObserver.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class GlobalBooleanSetting extends SettingObserver<Boolean> {
    private final boolean defaultValue;

    public GlobalBooleanSetting(Context context, String settingName, Listener<Boolean> listener, boolean defaultValue) {
        super(context, settingName, listener);
        this.defaultValue = defaultValue;
    }

    @Override
    protected Uri buildUri(String name) {
        return Settings.Global.getUriFor(name);
    }

    /**
     * Only a stored 1 gives true; 0, 2 or any other integer gives false. A setting that is missing
     * or not an integer falls back to defaultValue. That field is set after the super constructor
     * returns.
     */
    @Override
    protected Boolean readValue(ContentResolver resolver, String name) {
        try {
            return Settings.Global.getInt(resolver, name) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return defaultValue;
        }
    }
}
