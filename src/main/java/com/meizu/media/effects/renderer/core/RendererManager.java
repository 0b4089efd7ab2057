/*
 * Lazily creates one process-wide RendererManager that holds the single RendererContext shared by
 * render threads and their callers, plus a list of observers. Adding, removing, clearing and
 * notifying observers all lock the same object, so list changes from other threads wait for a
 * notify pass to finish.
 */
package com.meizu.media.effects.renderer.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RendererManager {
    private final RendererContext mRendererContext = new RendererContext();
    private List mObservers;
    private final Object mSyncObj;
    private static RendererManager sInstance = null;

    private RendererManager() {
        mObservers = new ArrayList();
        mSyncObj = new Object();
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances.
     */
    public static synchronized RendererManager getInstance() {
        if (sInstance == null) {
            sInstance = new RendererManager();
        }

        return sInstance;
    }

    public void addObserver(RendererManager.IRendererObserver observer) {
        if (observer != null) {
            synchronized (mSyncObj) {
                // There is no duplicate check: an observer added twice gets update twice per
                // notify, and one remove takes out only one copy.
                mObservers.add(observer);
            }
        }
    }

    public void clear() {
        synchronized (mSyncObj) {
            mObservers.clear();
        }
    }

    public RendererContext getRendererContext() {
        return mRendererContext;
    }

    /**
     * Calls update on each observer in insertion order while holding the lock. Because the lock is
     * reentrant, an observer that adds or removes observers from inside update breaks the
     * iteration with ConcurrentModificationException.
     */
    public void notifyAllObservers() {
        synchronized (mSyncObj) {
            Iterator it = mObservers.iterator();
            while (it.hasNext()) {
                RendererManager.IRendererObserver observer = (RendererManager.IRendererObserver) it.next();

                observer.update();
            }
        }
    }

    public void removeObserver(RendererManager.IRendererObserver observer) {
        if (observer != null) {
            synchronized (mSyncObj) {
                mObservers.remove(observer);
            }
        }
    }

    public static interface IRendererObserver {
        void update();
    }
}
