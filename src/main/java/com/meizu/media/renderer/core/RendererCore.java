/*
 * Front end that owns one HandlerThread and a RendererCoreHandler on its looper, and forwards each
 * call to that handler. init must run first: a render set before init is kept and handed over
 * during init, while other calls made before init or after release do nothing. startup creates the
 * GL context, optionally shared with another core's context, and stop tears it down.
 */
package com.meizu.media.renderer.core;

import android.graphics.SurfaceTexture;
import android.os.HandlerThread;

import com.meizu.media.renderer.render.BaseRender;

import javax.microedition.khronos.egl.EGL10;

public class RendererCore {
    private RendererCoreHandler mRendererCoreHandler;
    private HandlerThread       mRendererCoreHandlerThread;
    private BaseRender          mRender;

    public void init(SurfaceTexture sceneWindow, int width, int height) {
        mRendererCoreHandlerThread = new HandlerThread("RendererCore");
        mRendererCoreHandlerThread.start();
        mRendererCoreHandler = new RendererCoreHandler(mRendererCoreHandlerThread.getLooper());
        if (mRendererCoreHandler != null) {
            mRendererCoreHandler.initSceneWindow(sceneWindow, width, height);
            mRendererCoreHandler.setRender(mRender);
            mRender = null;
        }
    }

    public void setSceneSize(int width, int height) {
        if (mRendererCoreHandler != null) {
            mRendererCoreHandler.setSceneSize(width, height);
        }
    }

    public void setRender(BaseRender render) {
        if (mRendererCoreHandler != null) {
            mRendererCoreHandler.setRender(render);
        } else {
            mRender = render;
        }
    }

    public void startup(RendererCore sharedController) {
        if (mRendererCoreHandler != null) {
            // Shares the other core's EGL context only if that core has been initialised;
            // otherwise a new, unshared context is created.
            mRendererCoreHandler.startRender((sharedController != null && sharedController.mRendererCoreHandler != null) ? sharedController.mRendererCoreHandler.getEGLContext() : EGL10.EGL_NO_CONTEXT);
        }
    }

    public void update() {
        if (mRendererCoreHandler != null) {
            mRendererCoreHandler.update();
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return (mRendererCoreHandler != null) ? mRendererCoreHandler.getSurfaceTexture() : null;
    }

    public void stop() {
        if (mRendererCoreHandler != null) {
            mRendererCoreHandler.stopRender();
        }
    }

    /**
     * Quits the looper without sending MSG_STOP_RENDER, so call stop first if the GL resources
     * should be released.
     */
    public void release() {
        if (mRendererCoreHandler != null) {
            mRendererCoreHandlerThread.quit();
            mRendererCoreHandlerThread = null;
            mRendererCoreHandler = null;
        }
    }

    public boolean isRunning() {
        return mRendererCoreHandler != null;
    }
}
