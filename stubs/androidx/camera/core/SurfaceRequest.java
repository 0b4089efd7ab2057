// Stand-in for CameraX: there is no camera device and no Surface here. A request tells the
// surface provider (a PreviewView) to show the stand-in camera's frame until it is cancelled.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** A Preview's request to show the camera frame; cancelled when it is no longer wanted. */
public final class SurfaceRequest {
    private final List<Executor> mExecutors = new ArrayList<>();
    private final List<Runnable> mListeners = new ArrayList<>();
    private boolean mCancelled;

    SurfaceRequest() {
    }

    /**
     * Runs listener on executor once the request is cancelled: the preview was unbound or got
     * another surface provider. Runs it at once when the request is already cancelled.
     */
    public void addRequestCancellationListener(Executor executor, Runnable listener) {
        if (mCancelled) {
            executor.execute(listener);
            return;
        }
        mExecutors.add(executor);
        mListeners.add(listener);
    }

    void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        for (int i = 0; i < mListeners.size(); i++) {
            mExecutors.get(i).execute(mListeners.get(i));
        }
        mExecutors.clear();
        mListeners.clear();
    }
}
