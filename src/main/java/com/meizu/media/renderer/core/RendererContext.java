/*
 * Plain holder for camera preview values: the texture id together with its SurfaceTexture, and the
 * preview width and height, with no locking or validation.
 */
package com.meizu.media.renderer.core;

import android.graphics.SurfaceTexture;

/**
 * Renderer公共参数
 */
public class RendererContext {
    private int             mCameraPreviewTextureID;
    private SurfaceTexture  mCameraPreviewTexture;
    private int             mCameraPreviewWidth;
    private int             mCameraPreviewHeight;

    /**
     * The id and SurfaceTexture are stored as a pair; RendererCoreHandler sets them each time it
     * creates a new texture.
     */
    public void setCameraPreviewTexture(int textureID, SurfaceTexture surface) {
        mCameraPreviewTextureID = textureID;
        mCameraPreviewTexture   = surface;
    }

    public int getCameraPreviewTextureID() {
        return mCameraPreviewTextureID;
    }

    public SurfaceTexture getCameraPreviewTexture() {
        return mCameraPreviewTexture;
    }

    public void setCameraPreviewSize(int width, int height) {
        mCameraPreviewWidth  = width;
        mCameraPreviewHeight = height;
    }

    public int getCameraPreviewWidth() {
        return mCameraPreviewWidth;
    }

    public int getCameraPreviewHeight() {
        return mCameraPreviewHeight;
    }
}
