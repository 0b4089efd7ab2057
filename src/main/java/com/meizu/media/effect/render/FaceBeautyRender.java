/*
 * Applies face beautification to the camera preview through an engine object, then draws the
 * engine's output texture to the screen. The first render call creates the engine from the preview
 * and view sizes in EffectRenderContext. Only if that setup call returns true does it also create
 * an output texture of view size, and later calls push any size changes. Each frame sends the
 * stored strengths and the context's texture matrix to the engine before drawing. release drops
 * the engine and the texture, so the next render rebuilds both.
 */
package com.meizu.media.effect.render;

import android.opengl.Matrix;

import com.fotonation.vfb.VfbEngineCtx;
import com.meizu.media.effect.gles.GLTexture;
import com.meizu.media.effect.views.EffectRenderContext;

public class FaceBeautyRender extends BaseRender {

    public static final int FB_SMOOTH = 1;
    public static final int FB_TONE = 2;
    public static final int FB_SLIM = 3;
    public static final int FB_EYE_ENLARGE = 4;
    public static final int FB_EYE_CIRCLE = 5;
    public static final String KEY_SMOOTH = "smoothing-Strength";
    public static final String KEY_TONE = "toning-Strength";
    public static final String KEY_SLIME = "slimming-Strength";
    public static final String KEY_EYE = "eyeEnlargement-Strength";
    private VfbEngineCtx mVfbEngine;
    private boolean mIsRunning = false;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mViewWidth;
    private int mViewHeight;
    private GLTexture mOutputTexture;

    /**
     * Texture coordinates for the four-vertex strip drawn from mOutputTexture, paired with
     * mPosVertices. v is 1 on the first two vertices and 0 on the last two, so the whole texture
     * is sampled.
     */
    private static final float[] FACE_BEAUTY_TEXTURE_VERTICES = new float[]{
        0.0F, 1.0F, 
        1.0F, 1.0F, 
        0.0F, 0.0F, 
        1.0F, 0.0F
    };
    /**
     * Stays identity and is passed as both the MVP and the texture matrix, so the output texture
     * is drawn untransformed. The context's texture matrix goes only to the engine.
     */
    private final float[] mTempMatrix = new float[16];
    private int mFBSmoothingStrength;
    private int mFBToningStrength;
    private int mFBSlimmingStrength;
    /**
     * No key in setParameters sets this one, so it keeps its default 0 while the other four
     * strengths start at 255.
     */
    private int mFBEyeCirclesRemovalStrength;
    private int mFBEyeEnlargementStrength;

    public FaceBeautyRender(){
        Matrix.setIdentityM(mTempMatrix, 0);
        mFBSmoothingStrength = 255;
        mFBToningStrength = 255;
        mFBSlimmingStrength = 255;
        mFBEyeEnlargementStrength = 255;
    }

    protected void initFaceBeautyRender() {
        EffectRenderContext ctx = EffectRenderContext.getInstance();
        VfbEngineCtx vfbEngine = mVfbEngine;
        // A null engine means first use or a release since then. An existing engine is only
        // resynced, and only while running. If setup returned false, neither branch runs again
        // until release clears the engine.
        if(vfbEngine == null) {
            mVfbEngine = new VfbEngineCtx();
            vfbEngine = mVfbEngine;
            if(vfbEngine == null)  return;
            mPreviewWidth = ctx.getPreviewSizeWidth();
            mPreviewHeight = ctx.getPreviewSizeHeight();
            mViewWidth = ctx.getViewWidth();
            mViewHeight = ctx.getViewHeight();
            // The boolean result gates everything: when it is false, no output texture is created
            // and render returns before drawing on every later frame.
            mIsRunning = mVfbEngine.a(mPreviewWidth, mPreviewHeight, mViewWidth, mViewHeight);
            if(mIsRunning) {
                mOutputTexture = GLTexture.createTexture(mViewWidth, mViewHeight);
            }
        } else if ( mIsRunning ) {
            // Keep the engine and output texture in sync with size changes
            if(mPreviewWidth != ctx.getPreviewSizeWidth() || mPreviewHeight != ctx.getPreviewSizeHeight()) {
                mPreviewWidth = ctx.getPreviewSizeWidth();
                mPreviewHeight = ctx.getPreviewSizeHeight();
                vfbEngine.b(mPreviewWidth, mPreviewHeight);
            }
            if(mViewWidth != ctx.getViewWidth() || mViewHeight != ctx.getViewHeight()){
                mViewWidth = ctx.getViewWidth();
                mViewHeight = ctx.getViewHeight();
                vfbEngine.a(mViewWidth, mViewHeight);
                if(mOutputTexture != null) {
                    mOutputTexture.setSize(mViewWidth, mViewHeight);
                }
            }
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        if(mVfbEngine != null) {
            mVfbEngine.a();
            mVfbEngine = null;
        }
        if(mOutputTexture != null) {
            mOutputTexture.recycle();
            mOutputTexture = null;
        }
    }

    @Override
    public synchronized void render(GLTexture texture, int x, int y, int width, int height) {
        setupGraphics();
        initFaceBeautyRender();
        if(!mIsRunning) {
            return;
        }
        EffectRenderContext ctx = EffectRenderContext.getInstance();
        mVfbEngine.a(mFBSmoothingStrength);
        mVfbEngine.b(mFBToningStrength);
        mVfbEngine.c(mFBSlimmingStrength);
        mVfbEngine.d(mFBEyeEnlargementStrength);
        mVfbEngine.e(mFBEyeCirclesRemovalStrength);
        mVfbEngine.a(false, false);
        int tex = mOutputTexture.getTextureID();
        mVfbEngine.a(ctx.getTexMatrix(), tex);
        // If beginScene fails, the frame is skipped without drawing, though the engine calls above
        // have already run.
        boolean beginScene = mShaderProgram.beginScene();
        if ( beginScene ) {
            mShaderProgram.setViewport(x, y, width, height);
            mShaderProgram.setRenderTarget("tex_sampler", 0, mOutputTexture.getTextureID(), mOutputTexture.getTextureTarget());
            mShaderProgram.setPosVertices(mPosVertices);
            mShaderProgram.setTexVertices(FACE_BEAUTY_TEXTURE_VERTICES);
            mShaderProgram.setMvpMatrix(mTempMatrix);
            mShaderProgram.setTexMatrix(mTempMatrix);
            mShaderProgram.endScene();
        }
    }

    @Override
    public void setParameters(String key, Object object) {
        super.setParameters(key, object);
        // The object is unboxed before the key is checked, so every call here expects an Integer.
        // An unmatched key leaves all strengths unchanged.
        int value = ((Integer)object).intValue();

        if(KEY_EYE.equals(key)) {
            // Each strength is clamped to 0..255; for example, 300 becomes 255 and -5 becomes 0.
            if(value < 0) {
                value = 0;
            } else if(value > 255) {
                value = 255;
            }

            mFBEyeEnlargementStrength = value;
        } else if(KEY_SLIME.equals(key)) {
            if(value < 0) {
                value = 0;
            } else if(value > 255) {
                value = 255;
            }

            mFBSlimmingStrength = value;
          
        } else if(KEY_SMOOTH.equals(key)) {
          if(value < 0) {
            value = 0;
          } else if(value > 255) {
            value = 255;
          }

          mFBSmoothingStrength = value;
        } else if(KEY_TONE.equals(key)) {
          if(value < 0) {
            value = 0;
          } else if(value > 255) {
            value = 255;
          }

          mFBToningStrength = value;
        }
    }
}
