/*
 * Runs the preview's OpenGL ES work on its own looper thread. It builds an EGL context that shares
 * objects with the context given at startup, renders camera frames from the preview texture onto
 * the window SurfaceTexture, and tears everything down on close. Callers drive it with messages 1
 * init, 2 startup, 3 update and 4 close, and init must come before startup because startup builds
 * the window surface from the SurfaceTexture that init stored. sendMessageSync and the finally
 * block in handleMessage share one ConditionVariable, so the sender waits until its message is
 * handled. Results go to the view's UI handler as messages 5, 6 and 7.
 */
package com.meizu.media.effect.views;

import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.meizu.media.effect.gles.GLFramebuffer;
import com.meizu.media.effect.gles.GLTexture;
import com.meizu.media.effect.render.RenderFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CameraPreviewTextureView$CameraPreviewTextureViewEGLHandler extends Handler {
	/**
	 * Key in the eglCreateContext attribute list built in doInitEGL, where it is paired with the
	 * value 2.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	final CameraPreviewTextureView mOwner;
	/**
	 * Attribute list passed unchanged to both eglChooseConfig calls; editing it changes which
	 * configs qualify.
	 */
	private final int[] CONFIG_SPEC = { 12352, 4, 12324, 8, 12323, 8, 12322,
			8, 12344 };
	private EGL10 mEGL;
	/**
	 * These start at the EGL10 none values and hold live objects only between a successful
	 * doInitEGL and doReleaseEGL, both run on this thread.
	 */
	private EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
	private EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
	private EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;

	private final ConditionVariable mEGLThreadBlockVar = new ConditionVariable();
	/**
	 * Set after a successful startup and cleared by close, so a repeated startup is ignored and
	 * update and close do nothing while uninitialised.
	 */
	private boolean mIsRendering = false;
	private SurfaceTexture mSurfaceWindow;

	public CameraPreviewTextureView$CameraPreviewTextureViewEGLHandler(
			CameraPreviewTextureView owner,Looper looper) {
		super(looper);
		mOwner = owner;
	}

	/**
	 * Calls eglChooseConfig twice: the first call only counts the matches, the second fills an
	 * array of that size, and the first match is returned. No match, or either call failing,
	 * throws IllegalArgumentException, which handleMessage catches and prints.
	 */
	private EGLConfig chooseConfig(EGL10 egl, EGLDisplay disp) {
		int[] num_config = new int[1];

		if (!egl.eglChooseConfig(disp, CONFIG_SPEC, null, 0, num_config)) {
			throw new IllegalArgumentException("eglChooseConfig failed");
		}

		int numConfigs = num_config[0];

		if (numConfigs <= 0) {
			throw new IllegalArgumentException("No configs match configSpec");
		}

		EGLConfig[] configs = new EGLConfig[numConfigs];
		if (!egl
				.eglChooseConfig(disp, CONFIG_SPEC, configs, numConfigs, num_config)) {
			throw new IllegalArgumentException("eglChooseConfig#2 failed");
		}
		EGLConfig config = configs[0];
		return config;
	}

	/**
	 * Renderers, the SurfaceTexture, textures and the framebuffer are freed while this thread's
	 * context is still current; only after that is the context unbound and the surface, context
	 * and display destroyed.
	 */
	private void doReleaseEGL() {
		EffectRenderContext.getInstance().setBitmapTexture(null);
		RenderFactory.release();
		if (mOwner.mRender != null)
			mOwner.mRender.release();
		if (mOwner.mNoneRender != null)
			mOwner.mNoneRender.release();
		if (mOwner.mSurfaceTexture != null) {
			mOwner.mSurfaceTexture.release();
			mOwner.mSurfaceTexture = null;
		}

		if (mOwner.mPreviewTexture != null) {
			mOwner.mPreviewTexture.recycle();
			mOwner.mPreviewTexture = null;
		}
		
		if (mOwner.mFramebuffer != null) {
			mOwner.mFramebuffer.recycle();
			mOwner.mFramebuffer = null;
		}
		if (mOwner.mTempTextures[0] != null) {
			mOwner.mTempTextures[0].recycle();
			mOwner.mTempTextures[0] = null;
		}
		if (mOwner.mTempTextures[1] != null) {
			mOwner.mTempTextures[1].recycle();
			mOwner.mTempTextures[1] = null;
		}
		if (mOwner.mTempTextures[2] != null) {
			mOwner.mTempTextures[2].recycle();
			mOwner.mTempTextures[2] = null;
		}
		this.mEGL.eglMakeCurrent(
				this.mEGLDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		this.mEGL.eglDestroySurface(
				this.mEGLDisplay, this.mEGLSurface);
		this.mEGL.eglDestroyContext(
				this.mEGLDisplay, this.mEGLContext);
		this.mEGL.eglTerminate(
				this.mEGLDisplay);

		this.mEGLSurface = null;
		this.mEGLContext = null;
		this.mEGLDisplay = null;

		// 6 = surface updated, 7 = surface destroyed
		this.mOwner.mHandler.removeMessages(6);
		// Pending update notifications were removed just above, so the listener never gets an
		// update after destroyed; the destroyed message also makes the UI handler quit this
		// thread.
		this.mOwner.mHandler.sendEmptyMessage(7);
	}

	/**
	 * Needs this handler's context to be current. updateTexImage latches the newest camera frame
	 * into the external preview texture, and its transform is also published to
	 * EffectRenderContext.
	 */
	private synchronized void doRender() {
		mOwner.mSurfaceTexture.updateTexImage();
		mOwner.mSurfaceTexture.getTransformMatrix(mOwner.mTexMatrix);

		EffectRenderContext.getInstance().setTexMatrix(mOwner.mTexMatrix);
		// The renderer is swapped here rather than in setRender, so the old renderer's GL objects
		// are released on the thread that owns the context.
		if (mOwner.mRender != mOwner.mNewRender) {
			if (mOwner.mRender != null) {
				mOwner.mRender.release();
			}
			mOwner.mRender = mOwner.mNewRender;
		}

		if (mOwner.mRender != null) {
			mOwner.mRender.reset();
			mOwner.mRender.setPosVertices(CameraPreviewTextureView.POS_VERTICES);
			mOwner.mRender.setTexVertices(CameraPreviewTextureView.TEX_VERTICES);
			mOwner.mRender.setTexMatrix(mOwner.mTexMatrix);
			mOwner.mRender.render(mOwner.mPreviewTexture, 0, 0, mOwner.mViewWidth, mOwner.mViewHeight);

			// Copies the frame through mNoneRender into a quarter-size texture, publishes it as
			// the bitmap texture and moves to the next slot 0, 1, 2, 0; a 1920 by 1080 preview
			// gives 480 by 270 copies.
			if (mOwner.mNeedDoSubEffect) {
				if (mOwner.mFramebuffer != null && mOwner.mTempTextures[mOwner.mTempTextureID] !=null) {
					GLFramebuffer.setFramebuffer(mOwner.mFramebuffer, mOwner.mTempTextures[mOwner.mTempTextureID]);  
					mOwner.mNoneRender.reset();
		            mOwner.mNoneRender.setPosVertices(CameraPreviewTextureView.POS_VERTICES);
		            mOwner.mNoneRender.setTexVertices(CameraPreviewTextureView.TEX_VERTICES);
		            mOwner.mNoneRender.setTexMatrix(mOwner.mTexMatrix);

		            mOwner.mNoneRender.render(mOwner.mPreviewTexture, 0, 0,
	                		mOwner.mTempTextures[mOwner.mTempTextureID].getTextureWidth(), mOwner.mTempTextures[mOwner.mTempTextureID].getTextureHeight());
	            
		            // Rebinds the default framebuffer, so the swap below shows the window surface
		            // and not the temp texture.
		            GLFramebuffer.setFramebuffer(null,null); 
					EffectRenderContext.getInstance().setBitmapTexture(mOwner.mTempTextures[mOwner.mTempTextureID]);
					mOwner.mTempTextureID = (mOwner.mTempTextureID +1)%3;
				}
				if (mOwner.mTempTextures[mOwner.mTempTextureID] == null) {//如果是第一次会出错，因为会是null
					EffectRenderContext renderContext = EffectRenderContext.getInstance();
					mOwner.mTempTextures[mOwner.mTempTextureID] = GLTexture.createTexture(renderContext.getPreviewSizeWidth()/4,
							renderContext.getPreviewSizeHeight()/4);
	    	    }
			}

		}
		this.mEGL.eglSwapBuffers(this.mEGLDisplay, this.mEGLSurface);
	}

	/**
	 * Makes an OpenGL ES 2 context that shares with sharedContext, so the preview texture made on
	 * the drawing context is usable here, then makes it current on the window surface. A failure
	 * throws before mIsRendering is set, so a later startup runs this again.
	 */
	protected void doInitEGL(SurfaceTexture window,
			EGLContext sharedContext) {
		this.mEGL = ((EGL10) EGLContext.getEGL());
		this.mEGLDisplay = this.mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (this.mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}
		int[] version = new int[2];
		if (!this.mEGL.eglInitialize(this.mEGLDisplay, version)) {
			throw new RuntimeException("eglInitialize failed");
		}
		Log.v("libegl", "EGL version: " + version[0] + "." + version[1]);

		int[] ctx_attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		EGLConfig config = chooseConfig(mEGL, mEGLDisplay);
		this.mEGLContext = this.mEGL
				.eglCreateContext(this.mEGLDisplay, config,
						sharedContext == null ? EGL10.EGL_NO_CONTEXT 
								: sharedContext, ctx_attrib_list);
		if ((this.mEGLContext == null)
				|| (this.mEGLContext == EGL10.EGL_NO_CONTEXT)) {
			throw new RuntimeException("failed to createContext");
		}
		this.mEGLSurface = this.mEGL.eglCreateWindowSurface(this.mEGLDisplay,
				config, window, null);
		if ((this.mEGLSurface == null)
				|| (this.mEGLSurface == EGL10.EGL_NO_SURFACE)) {
			throw new RuntimeException("failed to createWindowSurface");
		}
		if (!this.mEGL
				.eglMakeCurrent(this.mEGLDisplay, this.mEGLSurface,
						this.mEGLSurface, this.mEGLContext)) {
			throw new RuntimeException("failed to eglMakeCurrent");
		}

		// 5 = surface created
		this.mOwner.mHandler.sendEmptyMessage(5);
		
		// Sizes are the values set through setPreviewSize divided by four with integer division,
		// so those values must be set before startup.
		EffectRenderContext renderContext = EffectRenderContext.getInstance();
		// Create three quarter-size textures used in rotation for the sub-effect copies
        if (mOwner.mTempTextures[0] == null) {
    		mOwner.mTempTextures[0] = GLTexture.createTexture(renderContext.getPreviewSizeWidth()/4,
    				renderContext.getPreviewSizeHeight()/4);
		}
		
		if (mOwner.mTempTextures[1] == null) {
			mOwner.mTempTextures[1] = GLTexture.createTexture(renderContext.getPreviewSizeWidth()/4,
					renderContext.getPreviewSizeHeight()/4);
		}
		if (this.mOwner.mTempTextures[2] == null) {
			mOwner.mTempTextures[2] = GLTexture.createTexture(renderContext.getPreviewSizeWidth()/4,
					renderContext.getPreviewSizeHeight()/4);
		}

        // Create a framebuffer used for the sub-effect pass.
		if (mOwner.mFramebuffer == null) {
			mOwner.mFramebuffer = new GLFramebuffer();
		}
	}

	/**
	 * Exceptions from any case are printed and swallowed, so a failed startup leaves mIsRendering
	 * false and the blocked caller still wakes.
	 */
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 1: // init
				this.mSurfaceWindow = ((SurfaceTexture) msg.obj);
				break;
			case 2: // startup
				if (!this.mIsRendering) {
					EGLContext sharedContext = ((EGLContext) msg.obj);
					// mSurfaceWindow is still null here unless the init message came first.
					doInitEGL(this.mSurfaceWindow, sharedContext);
					this.mIsRendering = true;
				}
				break;
			case 3: // update
				if (this.mIsRendering) {
					doRender();
					// 6 = surface updated
					mOwner.mHandler.sendEmptyMessage(6);
				}
				break;
			case 4: // close
				if (this.mIsRendering) {
					doReleaseEGL();
					this.mIsRendering = false;
				}
				break;
			default:
				break;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// The asynchronous update does not open it, so a waiting sync call sees its own message.
			if (msg.what != 3) {
				this.mEGLThreadBlockVar.open();
			}
		}
	}

	/**
	 * Must not be called on this handler's own thread, because block would then wait for a message
	 * that thread can no longer handle; message 3 never opens the condition variable, so it cannot
	 * be sent this way.
	 */
	protected void sendMessageSync(int what) {
		this.mEGLThreadBlockVar.close();
		sendEmptyMessage(what);
		this.mEGLThreadBlockVar.block();
	}

	protected void sendMessageSync(int what, Object obj) {
		this.mEGLThreadBlockVar.close();
		obtainMessage(what, obj).sendToTarget();
		this.mEGLThreadBlockVar.block();
	}
}
