/*
 * Runs an OpenGL ES 2 renderer on its own HandlerThread. It takes frames from an input
 * SurfaceTexture and draws them into an EGL window surface built on the caller's output
 * SurfaceTexture. The constructor starts the thread and blocks until EGL setup has finished there.
 * showPreviewFrame posts a draw without waiting. release blocks until teardown is done and the
 * thread's looper has quit. Subclasses supply four GL callbacks, which EGLHandler calls on that
 * thread. mEglThreadBlockVar is the only thing the caller and the EGL thread use to wait for each
 * other, and only for the synchronous messages.
 */
package com.meizu.media.effects.filters;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLSurfaceRenderer
{
  /**
   * Calls eglChooseConfig twice. The first call passes a null array and only counts the configs
   * that match CONFIG_SPEC. The second call fills an array of that size. Any failure, or a count
   * of zero, throws IllegalArgumentException. Otherwise the first matching config is returned.
   */
  static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
  {
    int[] configCount = new int[1];
    if (!egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, configCount))
      throw new IllegalArgumentException("eglChooseConfig failed");
    int numConfigs = configCount[0];
    if (numConfigs <= 0)
      throw new IllegalArgumentException("No configs match configSpec");
    EGLConfig[] configs = new EGLConfig[numConfigs];
    if (!egl.eglChooseConfig(display, CONFIG_SPEC, configs, numConfigs, configCount))
      throw new IllegalArgumentException("eglChooseConfig#2 failed");
    return configs[0];
  }

  public Context getContext()
  {
    return this.mContext;
  }

  public SurfaceTexture getInputSurfaceTexture()
  {
    return this.mInputSurfaceTexture;
  }

  protected abstract void onDrawFrame(GL10 gl);

  protected abstract void onSurfaceChanged(GL10 gl, int width, int height);

  protected abstract void onSurfaceCreated(GL10 gl);

  protected abstract void onSurfaceDestroy(GL10 gl);

  public void release()
  {
    // Blocks the caller until doRelease has run on the EGL thread. After that the looper has quit,
    // so later posts are not handled.
    this.mEglHandler.sendMessageSync(EGLHandler.MSG_RELEASE);
  }

  public void showPreviewFrame()
  {
    // Asynchronous: the frame is drawn on the EGL thread after any messages already queued. The
    // constructor finishes EGL setup before returning, so the input texture exists by the time
    // this runs.
    this.mEglHandler.sendEmptyMessage(EGLHandler.MSG_SHOW_PREVIEW_FRAME);
  }

  private static final String TAG = "EGLSurfaceRenderer";
  private static final int EGL_OPENGL_ES2_BIT = 4;
  private static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
  // ES2, 8 bits each for red, green and blue
  private static final int[] CONFIG_SPEC = { EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_RED_SIZE, 8,
      EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE };
  /**
   * Closed by sendMessageSync before it posts a message, and opened by handleMessage once the init
   * or release work is done.
   */
  ConditionVariable mEglThreadBlockVar = new ConditionVariable();
  protected int mHeight;
  protected int mPreviewHeight;
  protected int mPreviewWidth;
  protected SurfaceTexture mInputSurfaceTexture;
  protected SurfaceTexture mOutputSurfaceTexture;
  protected final int[] mTextureID = new int[1];
  protected int mWidth;
  private Context mContext;
  private EGLHandler mEglHandler;
  EGL10 mEgl;
  EGLConfig mEglConfig;
  EGLContext mEglContext;
  EGLDisplay mEglDisplay;
  HandlerThread mEglThread;
  EGLSurface mEglSurface;
  GL10 mGl;
  /**
   * Static, so every instance shares it. doShowPreviewFrame fills it with the input texture's
   * transform just before onDrawFrame, which can read it.
   */
  protected static final float[] mSurfaceTextureTransfMtx = new float[16];

  /**
   * The boolean argument is ignored. The constructor does not return until the EGL context, the
   * window surface and mInputSurfaceTexture exist.
   */
  public EGLSurfaceRenderer(Context context, SurfaceTexture outputSurfaceTexture, int width, int height, int previewWidth, int previewHeight, boolean unused)
  {
    this.mContext = context;
    this.mOutputSurfaceTexture = outputSurfaceTexture;
    this.mWidth = width;
    this.mHeight = height;
    this.mPreviewWidth = previewWidth;
    this.mPreviewHeight = previewHeight;
    this.mEglThread = new HandlerThread("RenderEngine");
    this.mEglThread.start();
    this.mEglHandler = new EGLHandler(this, this.mEglThread.getLooper());
    // Must come last, because the EGL thread reads the fields assigned above.
    this.mEglHandler.sendMessageSync(EGLHandler.MSG_INIT_EGL_SYNC);
  }

  static class EGLHandler extends Handler
  {
    public static final int MSG_INIT_EGL_SYNC = 0;
    public static final int MSG_SHOW_PREVIEW_FRAME = 1;
    public static final int MSG_RELEASE = 2;

    public EGLHandler(EGLSurfaceRenderer renderer, Looper looper)
    {
      super(looper);
      this.renderer = renderer;
    }

    /**
     * The order of steps matters. The display is set up first, then the config, then a context
     * with client version 2, then a window surface on mOutputSurfaceTexture. Making that context
     * current comes before any GLES20 call. Only then are the texture and the input SurfaceTexture
     * created and the subclass callbacks run. Each failing step throws RuntimeException.
     */
    private void doInitGL()
    {
       renderer.mEgl = ((EGL10)EGLContext.getEGL());

      renderer.mEglDisplay = renderer.mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (renderer.mEglDisplay == EGL10.EGL_NO_DISPLAY)
        throw new RuntimeException("eglGetDisplay failed");
      int[] version = new int[2];
      if (!renderer.mEgl.eglInitialize(renderer.mEglDisplay, version))
        throw new RuntimeException("eglInitialize failed");
      Log.v("EGLSurfaceRenderer", "EGL version: " + version[0] + "." + version[1]);
      renderer.mEglConfig = EGLSurfaceRenderer.chooseConfig(renderer.mEgl, renderer.mEglDisplay);
      renderer.mEglContext = renderer.mEgl.eglCreateContext(renderer.mEglDisplay, renderer.mEglConfig, EGL10.EGL_NO_CONTEXT, new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
      if ((renderer.mEglContext == null) || (renderer.mEglContext == EGL10.EGL_NO_CONTEXT))
        throw new RuntimeException("failed to createContext");
      Log.d("@@@", "EGL CreateWindowSurface... mOutputSurfaceTexture: " + renderer.mOutputSurfaceTexture);
      renderer.mEglSurface = renderer.mEgl.eglCreateWindowSurface(renderer.mEglDisplay, renderer.mEglConfig,renderer.mOutputSurfaceTexture, null);
      Log.d("@@@", "EGL CreateWindowSurface...");
      if ((renderer.mEglSurface == null) || (renderer.mEglSurface == EGL10.EGL_NO_SURFACE))
        throw new RuntimeException("failed to createWindowSurface");
      if (!renderer.mEgl.eglMakeCurrent(renderer.mEglDisplay, renderer.mEglSurface, renderer.mEglSurface, renderer.mEglContext))
        throw new RuntimeException("failed to eglMakeCurrent");

      renderer.mGl = ((GL10)renderer.mEglContext.getGL());
      // This needs the context made current just above on this same thread.
      GLES20.glGenTextures(renderer.mTextureID.length, renderer.mTextureID, 0);
      // The input SurfaceTexture is bound to the texture name just generated. updateTexImage later
      // latches incoming frames into that texture.
      renderer.mInputSurfaceTexture = new SurfaceTexture(renderer.mTextureID[0]);
      renderer.onSurfaceCreated(renderer.mGl);
      // Receives mWidth and mHeight, not the preview dimensions.
      renderer.onSurfaceChanged(renderer.mGl, renderer.mWidth, renderer.mHeight);
    }

    /**
     * onSurfaceDestroy runs first, while the context is still current, so subclasses can free
     * their GL objects. The texture is deleted next, and only then are the EGL objects torn down.
     * mOutputSurfaceTexture is not released here.
     */
    private void doRelease()
    {
      renderer.onSurfaceDestroy(renderer.mGl);

      GLES20.glDeleteTextures(renderer.mTextureID.length, renderer.mTextureID, 0);

      renderer.mEgl.eglDestroySurface(renderer.mEglDisplay, renderer.mEglSurface);
      renderer.mEgl.eglDestroyContext(renderer.mEglDisplay, renderer.mEglContext);
      renderer.mEgl.eglMakeCurrent(renderer.mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      renderer.mEgl.eglTerminate(renderer.mEglDisplay);

      renderer.mEglSurface = null;
      renderer.mEglContext = null;
      renderer.mEglDisplay = null;
      releaseSurfaceTexture(renderer.mInputSurfaceTexture);

      // Ends the looper, so the HandlerThread stops after this message.
      renderer.mEglThread.quit();
    }

    private void doShowPreviewFrame()
    {
      // Latches the newest frame into mTextureID[0]. This relies on the context being current,
      // which holds because it runs on the EGL thread.
      renderer.mInputSurfaceTexture.updateTexImage();
      renderer.mInputSurfaceTexture.getTransformMatrix(EGLSurfaceRenderer.mSurfaceTextureTransfMtx);

      renderer.onDrawFrame(renderer.mGl);

      // Presents the drawn frame to the window surface backed by mOutputSurfaceTexture.
      renderer.mEgl.eglSwapBuffers(renderer.mEglDisplay, renderer.mEglSurface);
    }

    private void releaseSurfaceTexture(SurfaceTexture surfaceTexture)
    {
      surfaceTexture.release();
    }

    @Override
    public void handleMessage(Message msg)
    {
      // The synchronous cases open the condition variable when done.
      switch (msg.what)
      {
      case MSG_INIT_EGL_SYNC:
        doInitGL();
        renderer.mEglThreadBlockVar.open();
        break;
      case MSG_SHOW_PREVIEW_FRAME:
        doShowPreviewFrame();
        break;
      // MSG_RELEASE is the last case, so the missing break changes nothing.
      case MSG_RELEASE:
        doRelease();
        renderer.mEglThreadBlockVar.open();
      }
    }

    // Posts the message and blocks until the EGL thread has handled it.
    public void sendMessageSync(int what)
    {
      // Closing before posting makes block() wait for this message's open(), not one left over
      // from an earlier call.
      renderer.mEglThreadBlockVar.close();
      // If posting fails, for example after the looper has quit, the caller does not block,
      // because nothing would ever open the variable.
      if (sendEmptyMessage(what))
        renderer.mEglThreadBlockVar.block();
    }

    final EGLSurfaceRenderer renderer;
  }
}
