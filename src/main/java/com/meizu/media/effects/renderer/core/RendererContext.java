/*
 * Holds the state that callers and the render thread share for each frame: the input
 * SurfaceTexture and its GL texture name, the preview size, and a transform matrix buffer.
 * RendererCore fills the texture fields when it creates a SurfaceTexture and overwrites the matrix
 * every frame.
 */
package com.meizu.media.effects.renderer.core;

import android.graphics.SurfaceTexture;

public class RendererContext {
    private SurfaceTexture mSurfaceTexture;
    private int mSurfaceTextureID;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Sixteen floats in the 4x4 column-major layout that SurfaceTexture.getTransformMatrix writes.
     * getTexMatrix returns this same array, so readers see each frame's overwrite.
     */
    private final float mTexMatrix[] = new float[16];

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public int getSurfaceTextureID() {
        return mSurfaceTextureID;
    }

    public float[] getTexMatrix() {
        return mTexMatrix;
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setSurfaceTexture(SurfaceTexture st, int id) {
        mSurfaceTexture = st;
        mSurfaceTextureID = id;
    }
}
