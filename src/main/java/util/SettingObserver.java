/*
 * Watches one settings URI and sends each new value to a listener on the main thread. Subclasses
 * decide how the URI is built and how the value is read. The constructor registers the observer
 * and posts the current value once. Each later notification for that URI rereads the value through
 * getValue. dispose unregisters the observer and nulls it, which also drops notifications already
 * queued. With a null listener nothing is registered, but getValue can still be polled.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import lifecycle.Disposable;

public abstract class SettingObserver<T> implements Disposable {
    private final Context context;
    private final Uri uri;
    private final String settingName;
    private final Listener<T> listener;
    /**
     * Not final because dispose sets it to null, and onChange checks it.
     */
    private ContentObserver observer;

    public SettingObserver(Context context, String settingName, Listener<T> listener) {
        this.context = context;
        // buildUri runs before any subclass field is set, so overrides may use only the name
        // passed in.
        this.uri = buildUri(settingName);
        this.settingName = settingName;
        this.listener = listener;
        if (listener != null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri changedUri) {
                    // Ignores notifications without a Uri, for a different Uri, or, like the
                    // posted first value, arriving after dispose.
                    if (observer != null && changedUri != null && changedUri.equals(uri)) {
                        SettingObserver.this.listener.onChange(getValue());
                    }
                }
            };
            // notifyForDescendants is false, so only this exact URI triggers onChange, not URIs
            // beneath it.
            context.getContentResolver().registerContentObserver(uri, false, observer);
            // Delivers the current value once, posted through the handler, so readValue runs
            // only after the subclass constructor has set its fields.
            observer.dispatchChange(true, uri);
        } else {
            observer = null;
        }
    }

    @Override
    public void dispose() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * Reads the setting afresh on each call; no value is cached.
     */
    public T getValue() {
        return readValue(context.getContentResolver(), settingName);
    }

    protected abstract T readValue(ContentResolver resovler, String name);

    protected abstract Uri buildUri(String name);

    public interface Listener<T> {
        void onChange(T newValue);
    }


}
