/*
 * Keeps one lazily created, process-wide instance that holds a shared RendererContext and a list
 * of observers, which notifyAllObservers calls in the order they were registered.
 */
package com.meizu.media.renderer.core;

import java.util.ArrayList;

/**
 * Render管理类:单例模式
 */
public class RenderManager {
    private static RenderManager sInstance;
    private RendererContext mRendererContext  = new RendererContext();
    /**
     * Duplicates are allowed, so an observer added twice is updated twice, and removeObserver
     * drops only one occurrence.
     */
    private ArrayList<IRenderObserver> mObservers = new ArrayList<IRenderObserver>();

    public interface IRenderObserver {
        void update();
    }

    private RenderManager() {
    }

    public static synchronized RenderManager getInstance() {
        if (sInstance == null) {
            sInstance = new RenderManager();
        }
        return sInstance;
    }

    public synchronized void addObserver(IRenderObserver observer) {
        if (observer != null) {
            mObservers.add(observer);
        }
    }

    public synchronized void removeObserver(IRenderObserver observer) {
        if (observer != null) {
            mObservers.remove(observer);
        }
    }

    public synchronized void clear() {
        mObservers.clear();
    }

    /**
     * Runs under the instance lock; an observer whose update adds or removes observers would
     * change the list while it is being iterated.
     */
    public synchronized void notifyAllObservers() {
        for (IRenderObserver observer : mObservers) {
            observer.update();
        }
    }

    public RendererContext getRendererContext() {
        return mRendererContext;
    }
}
