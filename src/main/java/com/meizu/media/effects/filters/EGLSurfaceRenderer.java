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
   * Queries EGL twice: the first call passes no array and only gets the count of matching configs;
   * the second fills an array of that size. The first match is returned, and an exception is
   * thrown when nothing matches.
   */
  static EGLConfig chooseConfig(EGL10 paramEGL10, EGLDisplay paramEGLDisplay)
  {
    int[] arrayOfInt = new int[1];
    if (!paramEGL10.eglChooseConfig(paramEGLDisplay, CONFIG_SPEC, null, 0, arrayOfInt))
      throw new IllegalArgumentException("eglChooseConfig failed");
    int i = arrayOfInt[0];
    if (i <= 0)
      throw new IllegalArgumentException("No configs match configSpec");
    EGLConfig[] arrayOfEGLConfig = new EGLConfig[i];
    if (!paramEGL10.eglChooseConfig(paramEGLDisplay, CONFIG_SPEC, arrayOfEGLConfig, i, arrayOfInt))
      throw new IllegalArgumentException("eglChooseConfig#2 failed");
    return arrayOfEGLConfig[0];
  }

  public Context getContext()
  {
    return this.mContext;
  }

  public SurfaceTexture getInputSurfaceTexture()
  {
    return this.mInputSurfaceTexture;
  }

  protected abstract void onDrawFrame(GL10 paramGL10);

  protected abstract void onSurfaceChanged(GL10 paramGL10, int paramInt1, int paramInt2);

  protected abstract void onSurfaceCreated(GL10 paramGL10);

  protected abstract void onSurfaceDestroy(GL10 paramGL10);

  public void release()
  {
    // Blocks the caller until the render thread has torn down GL and EGL; that thread quits
    // afterwards, so later messages are not handled.
    this.mEglHandler.sendMessageSync(2);
  }

  public void showPreviewFrame()
  {
    // Does not wait; the frame is drawn later on the render thread.
    this.mEglHandler.sendEmptyMessage(1);
  }

  private static final String TAG = "EGLSurfaceRenderer";
  private static final int EGL_OPENGL_ES2_BIT = 4;
  private static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
  // EGL_RENDERABLE_TYPE = ES2, 8 bits each for red, green and blue
  private static final int[] CONFIG_SPEC = { 12352, 4, 12324, 8, 12323, 8, 12322, 8, 12344 };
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
   * Static, so it is shared by every renderer; each frame overwrites it just before onDrawFrame.
   */
  protected static final float[] mSurfaceTextureTransfMtx = new float[16];

  public EGLSurfaceRenderer(Context paramContext, SurfaceTexture paramSurfaceTexture, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    this.mContext = paramContext;
    this.mOutputSurfaceTexture = paramSurfaceTexture;
    this.mWidth = paramInt1;
    this.mHeight = paramInt2;
    this.mPreviewWidth = paramInt3;
    this.mPreviewHeight = paramInt4;
    // All EGL and GL work runs on this one thread, since an EGL context is current only on the
    // thread that made it current.
    this.mEglThread = new HandlerThread("RenderEngine");
    this.mEglThread.start();
    this.mEglHandler = new EGLHandler(this, this.mEglThread.getLooper());
    // Returns only after doInitGL has run, so the input SurfaceTexture exists once the constructor
    // finishes.
    this.mEglHandler.sendMessageSync(0);
  }

  static class EGLHandler extends Handler
  {
    public static final int MSG_INIT_EGL_SYNC = 0;
    public static final int MSG_SHOW_PREVIEW_FRAME = 1;
    public static final int MSG_RELEASE = 2;

    public EGLHandler(EGLSurfaceRenderer paramEGLSurfaceRenderer, Looper paramLooper)
    {
      super(paramLooper);
      this.renderer = paramEGLSurfaceRenderer;
    }

    /**
     * Order matters: the context must be current before glGenTextures and before creating the
     * input SurfaceTexture. The window surface renders into mOutputSurfaceTexture.
     */
    private void doInitGL()
    {
       renderer.mEgl = ((EGL10)EGLContext.getEGL());

      renderer.mEglDisplay = renderer.mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (renderer.mEglDisplay == EGL10.EGL_NO_DISPLAY)
        throw new RuntimeException("eglGetDisplay failed");
      // eglInitialize writes the major version into slot 0 and the minor version into slot 1.
      int[] arrayOfInt = new int[2];
      if (!renderer.mEgl.eglInitialize(renderer.mEglDisplay, arrayOfInt))
        throw new RuntimeException("eglInitialize failed");
      Log.v("EGLSurfaceRenderer", "EGL version: " + arrayOfInt[0] + "." + arrayOfInt[1]);
      renderer.mEglConfig = EGLSurfaceRenderer.chooseConfig(renderer.mEgl, renderer.mEglDisplay);
      // EGL_CONTEXT_CLIENT_VERSION = 2
      renderer.mEglContext = renderer.mEgl.eglCreateContext(renderer.mEglDisplay, renderer.mEglConfig, EGL10.EGL_NO_CONTEXT, new int[] { 12440, 2, 12344 });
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
      GLES20.glGenTextures(renderer.mTextureID.length, renderer.mTextureID, 0);
      // The input SurfaceTexture is bound to the texture made on this context, so updateTexImage
      // must run on this thread.
      renderer.mInputSurfaceTexture = new SurfaceTexture(renderer.mTextureID[0]);
      renderer.onSurfaceCreated(renderer.mGl);
      // Passes the output size, not the preview size.
      renderer.onSurfaceChanged(renderer.mGl, renderer.mWidth, renderer.mHeight);
    }

    /**
     * The subclass callback and texture deletion run first, while the context is still current;
     * EGL objects are destroyed after that.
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

      // quit stops the looper after the current message, so handleMessage still opens the
      // condition variable.
      renderer.mEglThread.quit();
    }

    private void doShowPreviewFrame()
    {
      // Latches the newest input frame into the texture; the matrix is copied before onDrawFrame
      // so the subclass can read it.
      renderer.mInputSurfaceTexture.updateTexImage();
      renderer.mInputSurfaceTexture.getTransformMatrix(EGLSurfaceRenderer.mSurfaceTextureTransfMtx);

      renderer.onDrawFrame(renderer.mGl);

      renderer.mEgl.eglSwapBuffers(renderer.mEglDisplay, renderer.mEglSurface);
    }

    private void releaseSurfaceTexture(SurfaceTexture paramSurfaceTexture)
    {
      paramSurfaceTexture.release();
    }

    @Override
    public void handleMessage(Message paramMessage)
    {
      // Cases match MSG_INIT_EGL_SYNC, MSG_SHOW_PREVIEW_FRAME and MSG_RELEASE; the synchronous
      // cases open the condition variable when done.
      switch (paramMessage.what)
      {
      case 0:
        doInitGL();
        renderer.mEglThreadBlockVar.open();
        break;
      case 1:
        doShowPreviewFrame();
        break;
      case 2:
        doRelease();
        renderer.mEglThreadBlockVar.open();
      }
    }

    // Posts the message and blocks until the EGL thread has handled it.
    public void sendMessageSync(int paramInt)
    {
      // Closing before posting makes block() wait for this message instead of returning on an
      // earlier open.
      renderer.mEglThreadBlockVar.close();
      if (sendEmptyMessage(paramInt))
        renderer.mEglThreadBlockVar.block();
    }

    final EGLSurfaceRenderer renderer;
  }
}
