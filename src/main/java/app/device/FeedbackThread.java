/*
 * Delivers integer results to a FeedbackListener on a dedicated handler thread. sendFeedback
 * starts the thread lazily, and the overridden start binds a handler to the thread's looper. Each
 * result travels as a message with what 0 and the value in arg1, so the listener runs on the
 * feedback thread, not the caller's, in send order.
 */
package app.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * 在独立线程上把反馈结果交给监听器
 */
public class FeedbackThread extends HandlerThread {

    private final FeedbackListener listener;
    private Handler handler;

    public FeedbackThread(FeedbackListener listener) {
        super("FeedbackHandlerThread");
        this.listener = listener;
    }

    /**
     * Calls start only while the thread is still NEW, so repeated sends never start it twice.
     * Returns false if start failed and left handler null.
     */
    private boolean ensureStarted() {
        if (getState() == Thread.State.NEW) {
            start();
        }
        return handler != null;
    }

    /**
     * A result sent while no handler exists is dropped without notice.
     */
    public void sendFeedback(int result) {
        if (ensureStarted()) {
            Message message = Message.obtain();
            message.arg1 = result;
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    @Override
    public synchronized void start() {
        try {
            super.start();
            // getLooper blocks until the new thread has prepared its looper, so the handler is
            // usable once start returns.
            handler = new FeedbackHandler(getLooper(), listener);
        } catch (Exception ex) {
            Log.e("FHT_LOG", "FeedbackHandlerThread start ex : " + ex);
        }
    }

    // region ------------------------------------------------------------------------------------------------------------------ inner

    private static final class FeedbackHandler extends Handler {
        private final FeedbackListener listener;

        public FeedbackHandler(@NonNull Looper looper, FeedbackListener listener) {
            super(looper);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Only what 0 reaches the listener; any other message is ignored.
            if (msg.what == 0) {
                int result = msg.arg1;
                listener.onFeedback(result);
            }
        }
    }

    public interface FeedbackListener {
        void onFeedback(int result);
    }

    // endregion ---------------------------------------------------------------------------------------------------------------
}
