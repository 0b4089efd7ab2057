/*
 * Runs all EGL and GL work on its looper's thread: the public methods post messages, and
 * handleMessage carries them out there, so the EGL context stays current on one thread. The
 * expected order is to set the scene window and size, call startRender to create the context and
 * window surface, call update repeatedly to draw, then call stopRender to release. Every public
 * call except update blocks the caller until its message is handled. Renders are swapped lazily:
 * setRender only records the new one, and the next draw destroys the old one.
 */
package com.meizu.media.renderer.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meizu.media.renderer.render.BaseRender;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RendererCoreHandler extends Handler {
    private static final int MSG_INIT_SCENE_WINDOW      = 1;
    private static final int MSG_SET_SCENE_WINDOW_SIZE  = 2;
    private static final int MSG_START_RENDER           = 3;
    private static final int MSG_RENDER                 = 4;
    private static final int MSG_STOP_RENDER            = 5;
    private static final int MSG_GET_SURFACE_TEXTURE    = 6;

    /**
     * Values of the EGL 1.4 constants EGL_OPENGL_ES2_BIT and EGL_CONTEXT_CLIENT_VERSION, which
     * EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT         = 0x0004;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private EGLDisplay          mEGLDisplay    = EGL10.EGL_NO_DISPLAY;
    private EGLContext          mEGLContext    = EGL10.EGL_NO_CONTEXT;
    private EGLSurface          mEGLSurface    = EGL10.EGL_NO_SURFACE;
    private boolean             mIsRendering   = false;
    private BaseRender          mBaseRender    = null;
    /**
     * mNewRender is written directly on the caller's thread and read in doRender on the render
     * thread; mBaseRender is the render currently created on the GL thread.
     */
    private BaseRender          mNewRender     = null;
    private boolean             mIsInitBaseRender = false;
    /**
     * Set when the scene size changes. It is cleared after onSizeChanged is sent, or when the
     * render is created, because onCreated already receives the current size.
     */
    private boolean             mIsSizeChanged = false;
    private SurfaceTexture      mSceneWindow;
    private int                 mSceneWindowWidth;
    private int                 mSceneWindowHeight;
    private SurfaceTexture      mSurfaceTexture;
    private int                 mSurfaceTextureId;
    private EGL10               mEGL;
    /**
     * Closed by the caller and opened by handleMessage when arg1 is 1, so one ConditionVariable
     * serves every synchronous call.
     */
    private final ConditionVariable mEGLThreadBlockVar = new ConditionVariable();

    public class SceneSize {
        int width;
        int height;

        public SceneSize(int width, int height) {
            this.width  = width;
            this.height = height;
        }
    }

    /**
     * Asks for an ES 2 renderable config with at least 8 bits each of red, green and blue; alpha
     * and depth are left unspecified.
     */
    private final int[] CONFIG_SPEC = {
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_RED_SIZE,        8,
            EGL10.EGL_GREEN_SIZE,      8,
            EGL10.EGL_BLUE_SIZE,       8,
            EGL10.EGL_NONE
    };

    public RendererCoreHandler(Looper looper) {
        super(looper);
    }

    public void initSceneWindow(SurfaceTexture sceneWindow, int width, int height) {
        sendMessageSync(MSG_INIT_SCENE_WINDOW, sceneWindow);
        sendMessageSync(MSG_SET_SCENE_WINDOW_SIZE, new SceneSize(width, height));
    }

    public void setSceneSize(int width, int height) {
        sendMessageSync(MSG_SET_SCENE_WINDOW_SIZE, new SceneSize(width, height));
    }

    public void setRender(BaseRender render) {
        // Takes effect on the next MSG_RENDER; until then the old render stays created.
        mNewRender = render;
    }

    public void startRender(EGLContext sharedContext) {
        sendMessageSync(MSG_START_RENDER, sharedContext);
    }

    public void update() {
        sendMessageAsync(MSG_RENDER);
    }

    /**
     * Blocks until the render thread has run. While rendering, each call replaces the GL texture
     * and SurfaceTexture with new ones and publishes them to RenderManager. Otherwise the scene
     * window is returned.
     */
    public SurfaceTexture getSurfaceTexture() {
        sendMessageSync(MSG_GET_SURFACE_TEXTURE);
        if (mSurfaceTexture != null) {
            return mSurfaceTexture;
        }
        return mSceneWindow;
    }

    public void stopRender() {
        sendMessageSync(MSG_STOP_RENDER);
    }

    public EGLContext getEGLContext() {
        return mEGLContext;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
            case MSG_INIT_SCENE_WINDOW:
                mSceneWindow = (SurfaceTexture) msg.obj;
                break;
            case MSG_SET_SCENE_WINDOW_SIZE:
                SceneSize size = (SceneSize) msg.obj;
                if (mSceneWindowWidth != size.width || mSceneWindowHeight != size.height) {
                    mSceneWindowWidth   = size.width;
                    mSceneWindowHeight  = size.height;
                    mIsSizeChanged      = true;
                }
                break;
            case MSG_START_RENDER:
                // The mIsRendering flag makes start and stop idempotent, so a second start keeps
                // the existing context.
                if (!mIsRendering) {
                    mIsRendering = true;
                    doInitGL((EGLContext) msg.obj);
                }
                break;
            case MSG_RENDER:
                if (mIsRendering) {
                    doRender();
                }
                break;
            case MSG_STOP_RENDER:
                if (mIsRendering) {
                    doReleaseGL();
                    mIsRendering = false;
                }
                break;
            case MSG_GET_SURFACE_TEXTURE:
                if (mIsRendering) {
                    doCreateSurfaceTexture();
                }
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block releases a waiting caller even if the work threw, since the
            // exception is caught and printed; async messages carry arg1 0 and release nobody.
            if (msg.arg1 == 1) {
                mEGLThreadBlockVar.open();
            }
        }
    }

    public void sendMessageSync(int what) {
        // Close must come before posting: if the message ran and opened the condition first, a
        // later close would leave block waiting forever. Never call this from the render thread,
        // because the message could not run while that thread blocks.
        mEGLThreadBlockVar.close();
        obtainMessage(what, 1, 0).sendToTarget();
        mEGLThreadBlockVar.block();
    }

    public void sendMessageSync(int what, Object obj) {
        mEGLThreadBlockVar.close();
        obtainMessage(what, 1, 0, obj).sendToTarget();
        mEGLThreadBlockVar.block();
    }

    public void sendMessageAsync(int what) {
        sendEmptyMessage(what);
    }

    private void doInitGL(EGLContext sharedContext) {
        mEGL = (EGL10) EGLContext.getEGL();

        mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RenderCoreHandlerException("eglGetDisplay failed");
        }

        int[] version = new int[2];
        if (!mEGL.eglInitialize(mEGLDisplay, version)) {
            throw new RenderCoreHandlerException("eglInitialize failed");
        }

        int[]       contextAttrs    = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        EGLConfig   config          = chooseConfig(mEGL, mEGLDisplay); // Choose config.
        mEGLContext = mEGL.eglCreateContext(
                mEGLDisplay, config, (sharedContext != null) ? sharedContext : EGL10.EGL_NO_CONTEXT,
                contextAttrs);
        if (mEGLContext == null || mEGLContext == EGL10.EGL_NO_CONTEXT) {
            throw new RenderCoreHandlerException("failed to createContext");
        }

        // Create EGL window surface
        mEGLSurface = mEGL.eglCreateWindowSurface(
                mEGLDisplay, config, mSceneWindow, null);
        if (mEGLSurface == null || mEGLSurface == EGL10.EGL_NO_SURFACE) {
            throw new RenderCoreHandlerException("failed to createWindowSurface");
        }

        // Make the EGL context current
        if (!mEGL.eglMakeCurrent(
                mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RenderCoreHandlerException("failed to eglMakeCurrent");
        }
    }

    private void doRender() {
        // This is a reference comparison, so setting a different render, or null, destroys the
        // current one here on the GL thread. The new one is then created below with the current
        // size.
        if (mBaseRender != mNewRender) {
            if (mBaseRender != null) {
                mBaseRender.onDestroyed();
            }
            mBaseRender         = mNewRender;
            mIsInitBaseRender   = false;
        }

        if (mBaseRender != null) {
            if (!mIsInitBaseRender) {
                mIsInitBaseRender = true;
                mIsSizeChanged    = false;
                mBaseRender.onCreated(mSceneWindowWidth, mSceneWindowHeight);
            }
            if (mIsSizeChanged) {
                mIsSizeChanged = false;
                mBaseRender.onSizeChanged(mSceneWindowWidth, mSceneWindowHeight);
            }
            // Buffers are swapped only when onRender returns true, so a render can skip presenting
            // a frame.
            if (mBaseRender.onRender()) {
                mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface);
            }
        }
    }

    private void doReleaseGL() {
        if (mBaseRender != null) {
            mBaseRender.onDestroyed();
        }
        mBaseRender         = null;
        mNewRender          = null;
        mIsInitBaseRender   = false;
        mIsSizeChanged      = false;

        // Unbinds the context before destroying the surface and context; afterwards the fields are
        // set to null, not to the EGL_NO_* constants.
        mEGL.eglMakeCurrent(
                mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
        mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
        mEGL.eglTerminate(mEGLDisplay);

        mEGLSurface = null;
        mEGLContext = null;
        mEGLDisplay = null;
        // The field is cleared so that getSurfaceTexture falls back to the scene window.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /** 创建SurfaceTexture */
    private void doCreateSurfaceTexture() {
        // Each call replaces the previous texture: the old SurfaceTexture is released and its id
        // deleted in the current context before a new id is generated.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            GLES20.glDeleteTextures(1, new int[]{mSurfaceTextureId}, 0);
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        mSurfaceTextureId = textures[0];
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        // Publishes the new id and SurfaceTexture to the shared RendererContext, so code reading
        // it sees the replacement.
        RenderManager.getInstance().getRendererContext()
                .setCameraPreviewTexture(textures[0], mSurfaceTexture);
    }

    // Helper function for choosing an appropriate EGL_config
    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];

        // The first call passes a null array to get only the number of matches, and the second
        // fills an array of that size. The first match is then returned.
        if (!egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, numConfig)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        int numConfigs = numConfig[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, CONFIG_SPEC, configs, numConfigs, numConfig)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }

        return configs[0];
    }
}
