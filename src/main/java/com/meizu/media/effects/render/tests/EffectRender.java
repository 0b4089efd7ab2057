/*
 * Drives one Filter chosen by effect type. onCreated builds it from mEffectType, onRender draws
 * the preview texture with it, and onDestroyed releases it. mEffectType is read only in onCreated,
 * so setEffectType takes effect at the next creation.
 */
package com.meizu.media.effects.render.tests;

import android.opengl.GLES11Ext;

import com.meizu.media.effects.renderer.render.BaseRender;

/**
 * Effect renderer.
 */
public class EffectRender extends BaseRender {
    public static final int EFFECT_TYPE_NONE = 0;
    public static final int EFFECT_TYPE_RED = 1;
    public static final int EFFECT_TYPE_GREEN = 2;
    public static final int EFFECT_TYPE_BLUE = 3;

    private int mEffectType = EFFECT_TYPE_NONE;
    private float[] mTexMatrix;
    private GLTexture mPreviewTexture;
    private Filter mNoneRender;


    @Override
    protected void onCreated(int previewWidth, int previewHeight, int outputWidth, int outputHeight) {
        // An unknown type matches no case and leaves mNoneRender as it was.
        switch (mEffectType) {
            case EFFECT_TYPE_NONE:
                mNoneRender = new NoneFilter();
                break;
            case EFFECT_TYPE_RED:
                mNoneRender = new RedFilter();
                break;
            case EFFECT_TYPE_GREEN:
                mNoneRender = new GreenFilter();
                break;
            case EFFECT_TYPE_BLUE:
                mNoneRender = new BlurFilter();
                break;
        }
    }

    @Override
    protected void onSizeChanged(int previewWidth, int previewHeight, int outputWidth, int outputHeight) {
    }

    @Override
    protected void onDestroyed() {
        if (mNoneRender != null) {
            mNoneRender.release();
            mNoneRender = null;
        }
    }

    @Override
    protected void onRender() {
        if (mNoneRender != null) {
            // Covers the output size from (0,0). If no preview texture is set yet, the filter's
            // null check skips the draw.
            mNoneRender.render(mPreviewTexture, mTexMatrix, 0, 0, mOutputWidth, mOutputHeight);
        }
    }

    public void setEffectType(int effectType) {
        mEffectType = effectType;
    }

    @Override
    public void setPreviewTexture(int texture, float[] texMatrix) {
        // Only the first texture id is wrapped. Later calls keep it and just replace the matrix
        // reference.
        if (mPreviewTexture == null) {
            mPreviewTexture = new GLTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        }
        mTexMatrix = texMatrix;
    }
}
