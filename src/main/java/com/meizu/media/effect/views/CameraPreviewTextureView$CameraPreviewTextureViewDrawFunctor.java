package com.meizu.media.effect.views;

import android.graphics.SurfaceTexture;

import com.meizu.common.renderer.functor.DrawGLFunctor;
import com.meizu.common.renderer.functor.a;
import com.meizu.media.effect.gles.GLTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Draw functor that creates the preview texture and its SurfaceTexture
 * on the current GL context and starts the EGL handler with that context
 * as the shared context.
 */
public class CameraPreviewTextureView$CameraPreviewTextureViewDrawFunctor extends
		DrawGLFunctor {
	final CameraPreviewTextureView mOwner;

	public CameraPreviewTextureView$CameraPreviewTextureViewDrawFunctor(
			CameraPreviewTextureView owner) {
		super();
		this.mOwner = owner;
	}

	protected void onDraw(a info) {
		// This runs once. mSurfaceTexture then stays non-null, so later draws do nothing until
		// doReleaseEGL clears it.
		if (this.mOwner.mSurfaceTexture == null) {
			// 36197 = GL_TEXTURE_EXTERNAL_OES
			mOwner.mPreviewTexture = new GLTexture(
					GLTexture.createTextureID(),
					36197);
			if (mOwner.mPreviewTexture != null) {
				mOwner.mSurfaceTexture = new SurfaceTexture(
						this.mOwner.mPreviewTexture.getTextureID());
				if (this.mOwner.mEGLHandler != null) {
					EGL10 egl = (EGL10) EGLContext.getEGL();
					// The render thread's current context becomes the share context, so the EGL
					// thread can sample the external texture created here. Startup blocks this
					// draw until EGL init has finished.
					this.mOwner.mSharedContext = egl
							.eglGetCurrentContext();
					// 2 = startup message
					this.mOwner.mEGLHandler.sendMessageSync(2, 
					this.mOwner.mSharedContext);
				}
				EffectRenderContext.getInstance().setPreviewTexture(mOwner.mPreviewTexture);
			}
		}
	}
	
}
