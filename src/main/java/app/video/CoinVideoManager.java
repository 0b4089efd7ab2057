package app.video;

/**
 * Knows the one coin video that plays, so the page can pause it without holding the view.
 */
public class CoinVideoManager {
    private static CoinVideoManager instance;
    private CoinVideoView current;

    private CoinVideoManager() {
    }

    public static synchronized CoinVideoManager getInstance() {
        if (instance == null) {
            instance = new CoinVideoManager();
        }
        return instance;
    }

    /**
     * Drops the instance and the view it holds; the next getInstance makes a new one.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.current = null;
            instance = null;
        }
    }

    void setCurrent(CoinVideoView view) {
        current = view;
    }

    public void pause() {
        if (current != null) {
            current.pause();
        }
    }
}
