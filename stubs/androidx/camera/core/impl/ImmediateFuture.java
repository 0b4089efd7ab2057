// Stand-in for CameraX: there is no camera device here, so every camera call finishes at once and
// returns one of these already-completed futures.
package androidx.camera.core.impl;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** A future that is complete from the start, with a value or a failure. */
public final class ImmediateFuture<V> implements ListenableFuture<V> {
    private final V mValue;
    private final Throwable mFailure;

    private ImmediateFuture(V value, Throwable failure) {
        mValue = value;
        mFailure = failure;
    }

    public static <V> ListenableFuture<V> of(V value) {
        return new ImmediateFuture<>(value, null);
    }

    public static <V> ListenableFuture<V> failed(Throwable failure) {
        return new ImmediateFuture<>(null, failure);
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        executor.execute(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() throws ExecutionException {
        if (mFailure != null) {
            throw new ExecutionException(mFailure);
        }
        return mValue;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
