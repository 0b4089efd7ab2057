package app.encode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * A keyed option with an optional value and an updater for message digests.
 *
 * @param <T> The type of option we wish to configure.
 */
public final class Option<T>  {

    private final T value;
    private final String key;
    private final Updater<T> updater;

    // Key bytes, encoded once on first use.
    private volatile byte[] cachedKeyBytes;

    private Option(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    /**
     * Returns an option for the given key, value and updater.
     *
     * @param key The name of the option used to uniquely identify the option.
     * @param value The value the option represents, may be {@code null}.
     * @param <T> The type of the option's value.
     */
    @NonNull
    public static <T> Option<T> of(
            @NonNull String key,
            @Nullable T value,
            @NonNull Updater<T> updater) {
        return new Option<>(key, value, updater);
    }

    /**
     * Options made by ofKey or ofValue add nothing to a digest.
     */
    private static final Updater<Object> NO_OP_UPDATER =
            new Updater<Object>() {
                @Override
                public void update(@NonNull byte[] key, @NonNull Object value, @NonNull MessageDigest messageDigest) {
                    // Do nothing.
                }
            };

    @SuppressWarnings("unchecked")
    @NonNull
    private static <T> Updater<T> getNoOpUpdater() {
        // The cast holds because the no-op never reads its value.
        return (Updater<T>) NO_OP_UPDATER;
    }

    @NonNull
    private byte[] getKeyBytes() {
        // Racing threads may each encode the key, but they store equal arrays.
        if (cachedKeyBytes == null) {
            cachedKeyBytes = key.getBytes(Key.CHARSET);
        }
        return cachedKeyBytes;
    }

    @NonNull
    public static <T> Option<T> ofKey(@NonNull String key) {
        // Default value is null, so Options.get returns null unless set.
        return new Option<T>(key, null,getNoOpUpdater());
    }

    @NonNull
    public static <T> Option<T> ofValue(@NonNull String key,@NonNull T value) {
        return new Option<T>(key, value,getNoOpUpdater());
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hash use the key only. Two options with the same key but different defaults
        // or updaters are one entry in Options.
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Updates the given {@link java.security.MessageDigest} with this option's key bytes and the given value.
     */
    public void update(@NonNull T value, @NonNull MessageDigest digest) {
        // Passes the encoded key bytes, not the key string.
        updater.update(getKeyBytes(), value, digest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /**
     * An interface for updating the given {@link java.security.MessageDigest} for the given
     * provided value of some type T.
     */
    public interface Updater<T> {

        /**
         * Optionally update the message digest to reflect the provided value.
         */
        void update(
                @NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }
}
