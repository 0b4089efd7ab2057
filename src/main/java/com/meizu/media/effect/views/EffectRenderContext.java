/*
 * Process-wide holder through which the preview view's EGL thread and other code exchange the
 * preview texture, the latest sub-effect copy, the texture transform and the view and preview
 * sizes. Every field except the release fence is read and written through synchronized methods on
 * the single instance. release clears it, so the next getInstance builds a fresh instance with
 * default values.
 */
package com.meizu.media.effect.views;

import com.meizu.media.effect.gles.GLTexture;

public class EffectRenderContext {
	private GLTexture mBitmapTexture;
	private GLTexture mPreviewTexture;
	
	private int mViewWidth;
	private int mViewHeight;
	private int mPreviewSizeWidth;
	private int mPreviewSizeHeight;
	
	private final Object mReleaseFence = new Object();
	
	private float[] mTexMatrix = new float[16];
	public static EffectRenderContext sInstance = null;
	
	private EffectRenderContext() {
	}

	public static synchronized EffectRenderContext getInstance() {
		if (sInstance == null) {
			sInstance = new EffectRenderContext();
		}
		return sInstance;
	}
	
	public static void release() {
		if (sInstance != null) {
			sInstance.freeAllResources();
			sInstance = null;
		}
	}

	/**
	 * Drops the references only; the textures are not recycled here.
	 */
	protected synchronized void freeAllResources() {
		//process all resources
		this.mPreviewTexture = null;
		this.mBitmapTexture = null;
	}

	public synchronized GLTexture getBitmapTexture() {
		return this.mBitmapTexture;
	}

	public synchronized int getPreviewSizeHeight() {
		return this.mPreviewSizeHeight;
	}

	public synchronized int getPreviewSizeWidth() {
		return this.mPreviewSizeWidth;
	}

	public synchronized GLTexture getPreviewTexture() {
		return this.mPreviewTexture;
	}

	/**
	 * Lock object handed out for callers to synchronize on; this class never locks it itself.
	 */
	public Object getReleaseFence() {
		return this.mReleaseFence;
	}

	/**
	 * Returns the internal array, so later setTexMatrix copies show through to anyone holding it.
	 */
	public synchronized float[] getTexMatrix() {
		return this.mTexMatrix;
	}

	public synchronized int getViewHeight() {
		return this.mViewHeight;
	}

	public synchronized int getViewWidth() {
		return this.mViewWidth;
	}

	public synchronized void setBitmapTexture(GLTexture bitmapTexture) {
		this.mBitmapTexture = bitmapTexture;
	}

	public synchronized void setPreviewSize(int width, int height) {
		this.mPreviewSizeWidth = width;
		this.mPreviewSizeHeight = height;
	}

	public synchronized void setPreviewTexture(GLTexture previewTexture) {
		this.mPreviewTexture = previewTexture;
	}

	/**
	 * Copies into the array this class owns, so the caller may reuse its own array; a null matrix
	 * keeps the previous values, and the source must hold at least 16 values.
	 */
	public synchronized void setTexMatrix(float[] matrix) {
		if (matrix != null)
			System.arraycopy(matrix, 0, this.mTexMatrix, 0,
					this.mTexMatrix.length);
	}

	public synchronized void setViewSize(int width, int height) {
		this.mViewWidth = width;
		this.mViewHeight = height;
	}
}
