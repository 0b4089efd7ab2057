/*
 * Maps Option keys to values and serves as a cache Key. Entries live in a CachedHashCodeArrayMap.
 * get falls back to the option's own default when the option was never set. updateDiskCacheKey
 * hands each stored value to its option, which writes the key bytes and value into the digest. Two
 * Options are equal when their maps hold equal entries, and options themselves match by key
 * string.
 */
package app.encode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/** A map of options to their values. */
public final class Options implements Key {

    private final ArrayMap<Option<?>, Object> values =
            new CachedHashCodeArrayMap<Option<?>, Object>();


    @SuppressWarnings("unchecked")
    private static <T> void updateWith(
            @NonNull Option<T> option, @NonNull Object value, @NonNull MessageDigest md) {
        // The cast relies on set always pairing an Option<T> with a T, which putAll keeps because
        // it copies from another Options.
        option.update((T) value, md);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            updateWith(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Option<T> option) {
        // Uses containsKey rather than a null check. An option that was never set returns its
        // default, which may be null.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    public void putAll(@NonNull Options other) {
        // Entries from other replace entries here that have an equal option key.
        values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
    }
    @NonNull
    public <T> Options set(@NonNull Option<T> option, @NonNull T value) {
        // An option with the same key string replaces the earlier value. Returns this so calls can
        // be chained.
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
