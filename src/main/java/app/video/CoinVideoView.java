package app.video;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * The coin's video. A started view becomes the one CoinVideoManager pauses.
 */
public class CoinVideoView extends VideoView {
    public CoinVideoView(Context context) {
        super(context);
    }

    /**
     * With stopCurrent, the clip that plays is stopped first, so it cannot complete after the new
     * one is loaded.
     */
    public void loadVideo(Uri uri, boolean stopCurrent) {
        if (stopCurrent) {
            stopPlayback();
        }
        setVideoURI(uri);
    }

    @Override
    public void start() {
        CoinVideoManager.getInstance().setCurrent(this);
        super.start();
    }

    public void release() {
        stopPlayback();
    }
}
