/*
 * A TextureView that registers itself as its own surface listener, keeps the SurfaceTexture it is
 * given, and asks a LevelPreviewListener to start a preview once the texture is available. A
 * destroyed surface only sets a flag, which isSurfaceDestroyed exposes.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class LevelPreview extends TextureView implements TextureView.SurfaceTextureListener {
    private LevelPreviewListener listener = null;
    private SurfaceTexture surface = null;
    private boolean surfaceDestroyed = false;

    public LevelPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        // If no listener is set at this moment, the preview is not started and surfaceDestroyed is
        // not cleared. Setting a listener later does not start it.
        if (null != listener) {
            listener.startPreView();
            surfaceDestroyed = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceDestroyed = true;
        // Returning true lets the TextureView release the texture. getSurface still returns the
        // stored reference, so only isSurfaceDestroyed tells the two states apart.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface LevelPreviewListener {
        void startPreView();
    }

    public void setLevelPreviewListener(LevelPreviewListener listener) {
        this.listener = listener;
    }

    public SurfaceTexture getSurface() {
        return surface;
    }

    public boolean isSurfaceDestroyed() {
        return surfaceDestroyed;
    }
}
