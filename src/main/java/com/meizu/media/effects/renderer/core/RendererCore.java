/*
 * Runs an OpenGL ES 2.0 renderer on its own handler thread, which owns an EGL context and a window
 * surface built on the SurfaceTexture given to init. Callers move a status value through init,
 * startup, update, stop and release. Startup, stop and getSurfaceTexture block until the render
 * thread has done the matching EGL work, while update only posts a frame. Each frame latches the
 * newest image into the input SurfaceTexture, hands it to the current BaseRender with sizes from
 * the shared RendererContext, and swaps buffers.
 */
package com.meizu.media.effects.renderer.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.meizu.media.effects.renderer.render.BaseRender;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RendererCore {
    private static final String TAG = "RendererCore";
    /**
     * Used in attrib_list to request an ES 2 context and in CONFIG_SPEC to require configs that
     * can render ES 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * init moves NONE to INIT; startup moves to STARTUP, then to RUNNING once EGL is ready; stop
     * passes through STOP back to INIT; release returns to NONE.
     */
    public static final int RENDERER_CORE_STATUS_TYPE_NONE = 0;
    public static final int RENDERER_CORE_STATUS_TYPE_INIT = 1;
    public static final int RENDERER_CORE_STATUS_TYPE_STARTUP = 2;
    public static final int RENDERER_CORE_STATUS_TYPE_RUNNING = 3;
    public static final int RENDERER_CORE_STATUS_TYPE_STOP = 4;

    /**
     * Static, so every RendererCore shares this one lock. doRender holds it across the texture
     * update, render and buffer swap, so frames from different cores never overlap.
     */
    static final Object mLockObj = new Object();

    EGL10 mEGL;
    EGLDisplay mEGLDisplay;
    EGLContext mEGLContext;
    EGLSurface mEGLSurface;
    private HandlerThread mEGLHandlerThread;
    private EGLHandler mEGLHandler;
    protected SurfaceTexture mSurfaceWindow;
    protected int mSurfaceWindowWidth;
    protected int mSurfaceWindowHeight;
    protected int mStatus = 0;
    /**
     * Keeps startup's EGL init and stop's EGL release of this core from interleaving when they are
     * called from different threads.
     */
    private final Object mInitReleaseLockObj = new Object();

    /**
     * Matches configs that can render ES 2 with 8 bits each of red, green and blue; alpha, depth
     * and stencil are left unconstrained, and EGL_NONE ends the list.
     */
    final int CONFIG_SPEC[] = {
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE};

    /**
     * mNewRender is what setRender last asked for and mBaseRender is what the render thread is
     * using. mIsInitRender stays false until create has run on mBaseRender.
     */
    BaseRender mBaseRender = null;
    BaseRender mNewRender = null;
    boolean mIsInitRender = false;
    /**
     * Input texture made by getSurfaceTexture while started; the render thread releases it in
     * doReleaseEGL.
     */
    SurfaceTexture mSurfaceTexture;

    /**
     * Handles start as the EGL_NO_ values, so a share request from a core that never started
     * passes EGL_NO_CONTEXT.
     */
    public RendererCore() {
        mEGLSurface = EGL10.EGL_NO_SURFACE;
        mEGLContext = EGL10.EGL_NO_CONTEXT;
        mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * While STARTUP or RUNNING, blocks until the render thread has swapped in a fresh input
     * SurfaceTexture, so each call returns a new object and releases the previous one. In any
     * other status it returns the window surface passed to init.
     */
    public SurfaceTexture getSurfaceTexture() {
        if (mStatus == RENDERER_CORE_STATUS_TYPE_STARTUP || mStatus == RENDERER_CORE_STATUS_TYPE_RUNNING) {
            mEGLHandler.createSurfaceTextureSync();
            return mSurfaceTexture;
        }
        return mSurfaceWindow;
    }

    /**
     * Only records the window surface and its size, which later becomes the output size of every
     * frame; no thread or EGL state exists until startup.
     */
    public void init(SurfaceTexture st, int w, int h) {
        mSurfaceWindow = st;
        mSurfaceWindowWidth = w;
        mSurfaceWindowHeight = h;
        mStatus = RENDERER_CORE_STATUS_TYPE_INIT;
    }

    /**
     * Stops first, so the render thread frees its EGL objects before the window surface reference
     * is dropped.
     */
    public void release() {
        stop();
        mSurfaceWindow = null;
        mSurfaceWindowWidth = 0;
        mSurfaceWindowHeight = 0;
        mStatus = RENDERER_CORE_STATUS_TYPE_NONE;
    }

    /**
     * Only stores the request. At its next frame the render thread releases the old render and
     * adopts this one, so this may be called from any thread; null clears the effect.
     */
    public void setRender(BaseRender render) {
        mNewRender = render;
    }

    /**
     * Blocks until EGL init has run on the new thread. Init errors are caught in handleMessage and
     * leave the status at STARTUP, so update() posts no frames while stop() still ends the thread.
     * A share context must come from a core that is already started.
     */
    public void startup(RendererCore shareContext) {
        // Set before the thread starts, so getSurfaceTexture and stop already treat the core as
        // started while init is running.
        mStatus = RENDERER_CORE_STATUS_TYPE_STARTUP;
        mEGLHandlerThread = new HandlerThread("RendererCore");
        mEGLHandlerThread.start();
        // The handler is bound to the new thread's looper, so every EGL and GL call in EGLHandler
        // runs on that thread.
        mEGLHandler = new EGLHandler(this, mEGLHandlerThread.getLooper());

        boolean ready;
        synchronized (mInitReleaseLockObj) {
            ready = mEGLHandler.initEGLSync(shareContext != null ? shareContext.mEGLContext : EGL10.EGL_NO_CONTEXT);
        }

        if (ready) {
            mStatus = RENDERER_CORE_STATUS_TYPE_RUNNING;
        }
    }

    public void stop() {
        if (mStatus == RENDERER_CORE_STATUS_TYPE_STARTUP || mStatus == RENDERER_CORE_STATUS_TYPE_RUNNING) {
            // STOP is set first so update stops posting frames before the release is queued.
            mStatus = RENDERER_CORE_STATUS_TYPE_STOP;

            if (mEGLHandler != null) {
                synchronized (mInitReleaseLockObj) {
                    // Blocks until doReleaseEGL has run. The thread is quit only afterwards,
                    // because quitting first would discard the queued release and leave this call
                    // blocked for ever.
                    mEGLHandler.releaseSync();
                    mEGLHandler = null;
                    mEGLHandlerThread.quit();
                    mEGLHandlerThread = null;
                }
            }
            // INIT keeps the window surface, so startup can run again without a new init.
            mStatus = RENDERER_CORE_STATUS_TYPE_INIT;
        }
    }

    public void update() {
        // Frames are posted only while RUNNING; each call queues one render message and does not
        // wait for it.
        if (mStatus == RENDERER_CORE_STATUS_TYPE_RUNNING && mEGLHandler != null)
            mEGLHandler.renderAsync();
    }

    /**
     * Handler on the render thread that performs EGL setup, frames, surface texture creation and
     * release. Its Sync methods must be called from another thread, because blocking this looper
     * would stop the message from ever running.
     */
    public static class EGLHandler extends Handler {
        private final static int MSG_INIT_EGL_SYNC = 0;
        private final static int MSG_RENDER_ASYNC = 1;
        private final static int MSG_RELEASE_EGL_SYNC = 2;
        private final static int MSG_CREATE_SURFACE_TEXTURE_SYNC = 3;

        /**
         * mEGLThreadBlockVar pairs with surface texture creation only.
         * mEGLThreadInitReleaseBlockVar serves both init and release, which the core's lock keeps
         * from overlapping.
         */
        private final ConditionVariable mEGLThreadBlockVar = new ConditionVariable();
        private final ConditionVariable mEGLThreadInitReleaseBlockVar = new ConditionVariable();

        final RendererCore mRendererCore;
        private int mSurfaceTextureId = 0;
        /**
         * Written on the render thread when init completes, and read by the caller after block
         * returns.
         */
        private boolean mEGLReady = false;

        public EGLHandler(RendererCore core, Looper looper) {
            super(looper);
            mRendererCore = core;
        }

        /**
         * Runs in two passes: the first asks only for the number of matching configs, and the
         * second fills an array of that size. The first match is used. Any failure throws, and
         * handleMessage catches it, leaving init unfinished.
         */
        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Get the number of configs that meet the CONFIG_SPEC
            int[] num_config = new int[1];
            if (!egl.eglChooseConfig(display, mRendererCore.CONFIG_SPEC, null, 0, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            // Get all the configs that meet the CONFIG_SPEC
            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, mRendererCore.CONFIG_SPEC, configs,
                    numConfigs, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            EGLConfig config = configs[0];
            return config;
        }

        public void createSurfaceTextureSync() {
            sendMessageSync(MSG_CREATE_SURFACE_TEXTURE_SYNC);
        }

        /**
         * The previous SurfaceTexture and its GL texture name are freed before a new name is
         * generated, so repeated calls do not pile up textures. The new pair is also stored in the
         * shared RendererContext, where doRender reads it each frame.
         */
        protected void doCreateSurfaceTexture() {
            if (mRendererCore.mSurfaceTexture != null) {
                mRendererCore.mSurfaceTexture.release();
                mRendererCore.mSurfaceTexture = null;
                GLES20.glDeleteTextures(1, new int[]{mSurfaceTextureId}, 0);
            }
            int tex[] = new int[1];
            GLES20.glGenTextures(tex.length, tex, 0);
            mSurfaceTextureId = tex[0];
            mRendererCore.mSurfaceTexture = new SurfaceTexture(tex[0]);
            RendererManager.getInstance().getRendererContext().setSurfaceTexture(mRendererCore.mSurfaceTexture, tex[0]);
        }

        /**
         * The steps follow the order EGL needs: display, initialize, config, context, window
         * surface on the init surface, then making the context current on this thread. Any failure
         * throws before handleMessage sets mEGLReady, so startup leaves the status at STARTUP.
         */
        protected void doInitEGL(EGLContext shareContext) {
            mRendererCore.mEGL = (EGL10) EGLContext.getEGL();

            mRendererCore.mEGLDisplay = mRendererCore.mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mRendererCore.mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }

            int[] version = new int[2];
            if (!mRendererCore.mEGL.eglInitialize(mRendererCore.mEGLDisplay, version)) {
                throw new RuntimeException("eglInitialize failed");
            }

            Log.v(TAG, "EGL version: " + version[0] + "." + version[1]);

            final int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLConfig mEGLConfig = chooseConfig(mRendererCore.mEGL, mRendererCore.mEGLDisplay);
            // A null share context, such as a stopped core's handle after doReleaseEGL, is mapped
            // to EGL_NO_CONTEXT.
            mRendererCore.mEGLContext = mRendererCore.mEGL.eglCreateContext(mRendererCore.mEGLDisplay, mEGLConfig,
                    (shareContext != null) ? shareContext : EGL10.EGL_NO_CONTEXT, attrib_list);

            if (mRendererCore.mEGLContext == null || mRendererCore.mEGLContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("failed to createContext");
            }

            mRendererCore.mEGLSurface = mRendererCore.mEGL.eglCreateWindowSurface(mRendererCore.mEGLDisplay, mEGLConfig,
                    mRendererCore.mSurfaceWindow, null);

            if (mRendererCore.mEGLSurface == null || mRendererCore.mEGLSurface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("failed to createWindowSurface");
            }

            // Making the context current here sends this thread's later GL calls in doRender and
            // doCreateSurfaceTexture to this context and surface.
            if (!mRendererCore.mEGL.eglMakeCurrent(mRendererCore.mEGLDisplay, mRendererCore.mEGLSurface,
                    mRendererCore.mEGLSurface, mRendererCore.mEGLContext)) {
                throw new RuntimeException("failed to eglMakeCurrent");
            }
        }

        protected void doReleaseEGL() {
            // The render is released first, while its context is still current, so its GL objects
            // are freed on that context. The context is then unbound, and surface, context and
            // display are destroyed.
            if (mRendererCore.mBaseRender != null) {
                mRendererCore.mBaseRender.release();
                mRendererCore.mBaseRender = null;
            }

            // Clearing the pending render as well means a restarted core draws no effect until
            // setRender is called again.
            mRendererCore.mNewRender = null;
            mRendererCore.mIsInitRender = false;

            mRendererCore.mEGL.eglMakeCurrent(mRendererCore.mEGLDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mRendererCore.mEGL.eglDestroySurface(mRendererCore.mEGLDisplay, mRendererCore.mEGLSurface);
            mRendererCore.mEGL.eglDestroyContext(mRendererCore.mEGLDisplay, mRendererCore.mEGLContext);
            mRendererCore.mEGL.eglTerminate(mRendererCore.mEGLDisplay);

            // After release the handles are null, not the EGL_NO_ values.
            mRendererCore.mEGLSurface = null;
            mRendererCore.mEGLContext = null;
            mRendererCore.mEGLDisplay = null;

            if (mRendererCore.mSurfaceTexture != null) {
                mRendererCore.mSurfaceTexture.release();
                mRendererCore.mSurfaceTexture = null;
            }
        }

        protected void doRender() {
            RendererContext rendererContext = RendererManager.getInstance().getRendererContext();

            // A changed render request releases the old render on this thread and marks the new
            // one for create.
            if (mRendererCore.mBaseRender != mRendererCore.mNewRender) {
                if (mRendererCore.mBaseRender != null) {
                    mRendererCore.mBaseRender.release();
                    mRendererCore.mBaseRender = null;
                }

                mRendererCore.mBaseRender = mRendererCore.mNewRender;
                mRendererCore.mIsInitRender = false;
            }

            synchronized (RendererCore.mLockObj) {
                // update Texture
                if (mRendererCore.mSurfaceTexture != null) {
                    // Latches the newest frame into the external texture, then writes that frame's
                    // transform into the shared matrix array.
                    mRendererCore.mSurfaceTexture.updateTexImage();
                    rendererContext.getSurfaceTexture().getTransformMatrix(rendererContext.getTexMatrix());
                }

                if (mRendererCore.mBaseRender != null) {
                    // create runs once per render, on its first frame, with the preview size as
                    // input and the window size as output.
                    if (!mRendererCore.mIsInitRender) {
                        mRendererCore.mIsInitRender = true;
                        mRendererCore.mBaseRender.create(rendererContext.getPreviewWidth(), rendererContext
                                .getPreviewHeight(), mRendererCore.mSurfaceWindowWidth, mRendererCore.mSurfaceWindowHeight);
                    }

                    // Sizes are pushed every frame, so a later setPreviewSize reaches the render
                    // without re-creating it.
                    mRendererCore.mBaseRender.setInputSize(rendererContext.getPreviewWidth(), rendererContext
                            .getPreviewHeight());
                    mRendererCore.mBaseRender.setOutputSize(mRendererCore.mSurfaceWindowWidth, mRendererCore.mSurfaceWindowHeight);
                    mRendererCore.mBaseRender.update();
                    mRendererCore.mBaseRender.setPreviewTexture(rendererContext.getSurfaceTextureID(), rendererContext
                            .getTexMatrix());
                    mRendererCore.mBaseRender.render();// render effect
                }
                // Buffers are swapped even when no render is set.
                mRendererCore.mEGL.eglSwapBuffers(mRendererCore.mEGLDisplay, mRendererCore.mEGLSurface);// display
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Exceptions are caught so the render thread keeps running and the finally block still
            // wakes the waiting caller. Without this, a failed init or release would leave startup
            // or stop blocked.
            try {
                switch (msg.what) {
                    case MSG_INIT_EGL_SYNC:
                        doInitEGL((EGLContext) msg.obj);
                        mEGLReady = true;
                        break;
                    case MSG_RENDER_ASYNC:
                        doRender();
                        break;
                    case MSG_RELEASE_EGL_SYNC:
                        doReleaseEGL();
                        break;
                    case MSG_CREATE_SURFACE_TEXTURE_SYNC:
                        doCreateSurfaceTexture();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // wake up the caller waiting in the matching sync method
                if (msg.what == MSG_INIT_EGL_SYNC ||
                        msg.what == MSG_RELEASE_EGL_SYNC) {
                    mEGLThreadInitReleaseBlockVar.open();
                } else if (msg.what == MSG_CREATE_SURFACE_TEXTURE_SYNC) {
                    mEGLThreadBlockVar.open();
                }
            }
        }

        /**
         * Returns whether the EGL init ran to its end.
         */
        public boolean initEGLSync(EGLContext shareContext) {
            // Closing before posting stops an open state left by the last release from letting
            // block return early. mEGLReady is cleared so that a failed init returns false.
            mEGLThreadInitReleaseBlockVar.close();
            mEGLReady = false;
            this.obtainMessage(MSG_INIT_EGL_SYNC, shareContext).sendToTarget();
            mEGLThreadInitReleaseBlockVar.block();
            return mEGLReady;
        }

        public void releaseSync() {
            // Shares its condition variable with init; the core's lock keeps the two from being in
            // flight together.
            mEGLThreadInitReleaseBlockVar.close();
            this.sendEmptyMessage(MSG_RELEASE_EGL_SYNC);
            mEGLThreadInitReleaseBlockVar.block();
        }

        public void renderAsync() {
            this.sendEmptyMessage(MSG_RENDER_ASYNC);
        }

        /**
         * handleMessage opens mEGLThreadBlockVar only for MSG_CREATE_SURFACE_TEXTURE_SYNC, so
         * passing any other code here would leave the caller blocked.
         */
        protected void sendMessageSync(int msg) {
            this.mEGLThreadBlockVar.close();
            this.sendEmptyMessage(msg);
            this.mEGLThreadBlockVar.block();
        }

        /**
         * Follows the same pairing rule as the one-argument form; obj travels in msg.obj.
         */
        protected void sendMessageSync(int msg, Object obj) {
            this.mEGLThreadBlockVar.close();
            this.obtainMessage(msg, obj).sendToTarget();
            this.mEGLThreadBlockVar.block();
        }
    }
}
