/*
 * Renders a preview frame through a face-beauty engine and then through a filter renderer created
 * with FITER_NONE. onCreated starts the engine with the sizes, allocates an RGBA texture at input
 * size and creates the filter renderer, and onDestroyed tears these down. Each onRender runs at
 * most one queued Runnable, pushes the strength values into the engine, gives it the shared
 * texture matrix and ID, then draws through the filter renderer. setParameters supplies the
 * strengths, and resizes forwarded by BaseRender.update reach both the engine and the filter
 * renderer.
 */
package com.meizu.media.effects.renderer.render;

import android.opengl.GLES20;
import android.util.Log;

import com.fotonation.vfb.VfbEngineCtx;

import java.util.Vector;

public class FaceBeautyRenderer extends BaseRender {
    private static final String KEY_SMOOTH = "smoothing-Strength";
    private static final String KEY_SLIME = "slimming-Strength";
    private static final String KEY_EYE = "eyeEnlargement-Strength";
    private static final String KEY_TONE = "toning-Strength";

    private static final String TAG = "MzFBRenderer";
    private final VfbEngineCtx mVfbEngine = new VfbEngineCtx();

    private int mFBSmoothingStrength;
    private int mFBSlimmingStrength;
    private int mFBEyeEnlargementStrength;
    private int mFBEyeCirclesRemovalStrength;
    private int mFBToningStrength;
    /**
     * Static, so the texture ID and matrix are shared by every instance of this class.
     */
    protected static int mTextureID = 0;
    protected static float[] mTextureMatrix = new float[16];
    protected FiltersRender mFiltersRender = null;
    /**
     * Holds the texture this instance allocated, kept apart from mTextureID so that onDestroyed
     * deletes only what it created.
     */
    private int mCreatedTextureID = 0;

    // Pending tasks, one of which is run at the start of each render pass
    private final Vector mQueue = new Vector();

    private static void checkGlError(String op) {
        // glGetError returns 0 (GL_NO_ERROR) when no error is pending; any other code throws a
        // RuntimeException naming the step.
        int error = GLES20.glGetError();
        if (error != 0) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Needs a current GL context on the calling thread. It allocates storage only, since the data
     * pointer is null, and binds texture 0 at the end so the new texture is left unbound.
     */
    public static int createTexture(final int width, final int height) {
        int[] textures = new int[1];

        GLES20.glGenTextures(textures.length, textures, 0);

        checkGlError("createTextureId");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        checkGlError("glBindTexture");
        // ... 设置过滤器：
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // ... 设置边缘模式 S、T:
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        checkGlError("glTexParameteri");
        // ... 构建纹理
        // / 设置默认的纹理大小
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("glTexImage2D");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textures[0];
    }

    @Override
    protected void onCreated(final int inputWidth, final int inputHeight, final int outputWidth,
                             final int outputHeight) {

        if (mVfbEngine != null) {
            Log.i(TAG, "Create VFB engine " +
                    mVfbEngine.a(mOutputWidth, mOutputHeight, mInputWidth, mInputHeight));

            // Sized from the input; for example, 1280x720 gives a 1280x720 RGBA texture of
            // 3,686,400 bytes. It also becomes the shared ID that onRender passes on.
            mTextureID = mCreatedTextureID = createTexture(inputWidth, inputHeight);
            mFiltersRender = new FiltersRender(FiltersRender.FilterType.FITER_NONE, 1);
            if (mFiltersRender != null) {
                mFiltersRender.create(inputWidth, inputHeight, outputWidth, outputHeight);
            }
        }
    }

    @Override
    protected void onDestroyed() {
        if (mVfbEngine != null) {
            mVfbEngine.a();
        }
        if (mFiltersRender != null)
            mFiltersRender.onDestroyed();
        // Deletes only a texture this instance created, and clears the shared ID only if it still
        // points at that texture.
        if (mCreatedTextureID != 0) {
            GLES20.glDeleteTextures(1, new int[]{mCreatedTextureID}, 0);
            if (mTextureID == mCreatedTextureID)
                mTextureID = 0;
            mCreatedTextureID = 0;
        }
        mQueue.clear();
    }

    @Override
    protected void onRender() {
        Runnable runnable = null;

        // Only the oldest task is removed per frame, so three queued tasks take three frames to
        // drain.
        if ((mQueue != null) && (!mQueue.isEmpty())) {
            runnable = (Runnable) mQueue.remove(0);
        }

        if (runnable != null) {
            runnable.run();
        }

        // Skipped until onCreated has built the filter renderer, so calling render before create
        // draws nothing.
        if (mVfbEngine != null && mFiltersRender != null) {
            mVfbEngine.a(mFBSmoothingStrength);
            mVfbEngine.b(mFBToningStrength);
            mVfbEngine.c(mFBSlimmingStrength);
            mVfbEngine.d(mFBEyeEnlargementStrength);
            mVfbEngine.e(mFBEyeCirclesRemovalStrength);

            mVfbEngine.a(false, false);
            mVfbEngine.a(mTextureMatrix, mTextureID);

            mFiltersRender.setPreviewTexture(mTextureID, mTextureMatrix);
            mFiltersRender.onRender();
        }
    }

    @Override
    protected void onSizeChanged(final int inputWidth, final int inputHeight,
                                 final int outputWidth, final int outputHeight) {

        if (mVfbEngine != null && mFiltersRender != null) {
            mVfbEngine.b(inputWidth, inputHeight);
            mVfbEngine.a(outputWidth, outputHeight);
            mFiltersRender.onSizeChanged(inputWidth, inputHeight, outputWidth, outputHeight);
        }
    }

    /**
     * Unknown keys are ignored. Each value is clamped to 0..255; for example, 300 stores 255 and
     * -5 stores 0.
     */
    public void setParameters(String key, int value) {
        if (KEY_EYE.equals(key)) {
            if (value < 0)
                mFBEyeEnlargementStrength = 0;
            else if (value > 255)
                mFBEyeEnlargementStrength = 255;
            else
                mFBEyeEnlargementStrength = value;
        } else if (KEY_SLIME.equals(key)) {
            if (value < 0)
                mFBSlimmingStrength = 0;
            else if (value > 255)
                mFBSlimmingStrength = 255;
            else
                mFBSlimmingStrength = value;
        } else if (KEY_SMOOTH.equals(key)) {
            if (value < 0)
                mFBSmoothingStrength = 0;
            else if (value > 255)
                mFBSmoothingStrength = 255;
            else
                mFBSmoothingStrength = value;
        } else if (KEY_TONE.equals(key)) {
            if (value < 0)
                mFBToningStrength = 0;
            else if (value > 255)
                mFBToningStrength = 255;
            else
                mFBToningStrength = value;
        }
    }

    @Override
    public void setPreviewTexture(int textureID, float[] textureMatrix) {
        // Only the matrix is stored, in the static field shared by all instances. The array
        // reference is kept rather than copied, so later edits by the caller show up on the next
        // render.
        FaceBeautyRenderer.mTextureMatrix = textureMatrix;
    }
}
