package com.meizu.media.effect.views;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Posts to the looper of the thread that built the view. Messages other than surface destroyed are
 * dropped while no listener is set.
 */
public class CameraPreviewTextureView$CameraPreviewTextureViewHandler extends Handler {
	final CameraPreviewTextureView mOwner;
	private WeakReference mView;

	public CameraPreviewTextureView$CameraPreviewTextureViewHandler(
			CameraPreviewTextureView owner,
			CameraPreviewTextureView view) {
		super();
		this.mOwner = owner;
		this.mView = new WeakReference(view);
	}

	public void handleMessage(Message msg) {
		CameraPreviewTextureView view = (CameraPreviewTextureView) this.mView.get();
		if ((view != null)
				&& ((view.mListener != null) || (msg.what == 7)))
			switch (msg.what) {
			default:
				break;
			case 5: // surface created
				view.mListener.onSurfaceTextureAvailable(
						view.mSurfaceTexture,
						view.mViewWidth,
						view.mViewHeight);
				break;
			case 6: // surface updated
				view.mListener.onSurfaceTextureUpdated(view.mSurfaceTexture);
				break;
			case 7: // surface destroyed
				// This arrives after doReleaseEGL has finished, so quitting the EGL thread here is
				// safe. mSurfaceTexture is already null when the listener is called.
				view.mEGLHandlerThread.quit();
				view.mEGLHandlerThread = null;
				if (view.mListener != null)
					view.mListener.onSurfaceTextureDestroyed(view.mSurfaceTexture);
			}
	}
}
