/*
 * Base class for the filter renderers: it supplies the quad's texture coordinates and helpers that
 * bind textures and set float uniforms on the compiled program. Subclasses return their fragment
 * shader from getFragmentShader. Their initShader calls super.initShader first and then pushes
 * their own uniforms. They forward setParameters here so that tex_vertices is handled.
 */
package com.meizu.media.renders.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.common.renderer.effect.c.l;
import com.meizu.common.renderer.effect.c_2;
import com.meizu.common.renderer.effect.i;

import java.nio.FloatBuffer;

public class EffectRender extends l {
    /**
     * Four (s, t) pairs for a full quad: 8 floats, 32 bytes at 4 bytes per float.
     */
    private static final float[] TEXTURES = {
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f, 1.0f,
    };

    /**
     * Replaced as a whole when tex_vertices arrives; the new buffer is used from the next
     * initShader.
     */
    private FloatBuffer mTexVerticesBuffer;
    protected float[] mTexVertices;
    protected Context mContext;

    public EffectRender(Context context, c_2 renderer, String key) {
        super(renderer);
        mContext = context;
        mKey = key;

        mTexVerticesBuffer = allocateByteBuffer(TEXTURES.length * 4).asFloatBuffer();
        mTexVerticesBuffer.put(TEXTURES);
        mTexVerticesBuffer.position(0);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected void initShader(i shader) {
        super.initShader(shader);
        // Two floats per vertex with an 8-byte stride, matching the tightly packed pairs.
        GLES20.glVertexAttribPointer(mAttributeTexCoorH,
                2, GLES20.GL_FLOAT, false, 4 * 2, mTexVerticesBuffer);
    }

    public void release() {
    }

    public void setRenderTarget(String name, int texUnit, int textureID, int textureTarget) {
        // Does nothing while mProgram is 0. The sampler uniform gets the unit index, not the
        // texture ID, so it reads whatever is bound to GL_TEXTURE0 + texUnit.
        if (mProgram != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit);
            GLES20Utils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(textureTarget, textureID);
            GLES20Utils.checkGlError("glBindTexture");
            int location = GLES20.glGetUniformLocation(mProgram, name);
            GLES20.glUniform1i(location, texUnit);
        }
    }

    public void setHostValue(String paramName, float value) {
        if (mProgram != 0 && paramName != null && paramName != "") {
            GLES20.glUniform1f(
                    GLES20.glGetUniformLocation(mProgram, paramName), value);
        }
    }

    public void setHostValue(String paramName, float[] value) {
        if (mProgram != 0 && paramName != null && paramName != "") {
            // Writes value.length consecutive elements starting at the named uniform; a null array
            // throws NullPointerException.
            GLES20.glUniform1fv(
                    GLES20.glGetUniformLocation(mProgram, paramName),
                    value.length, value, 0);
        }
    }

    public void setParameters(String key, Object obj) {
        if (TextUtils.equals(key, "tex_vertices")) {
            // obj must be a float[] of (s, t) pairs; its length times 4 gives the buffer size in
            // bytes.
            mTexVertices = (float[]) obj;
            mTexVerticesBuffer = allocateByteBuffer(
                    mTexVertices.length * 4).asFloatBuffer();
            mTexVerticesBuffer.put(mTexVertices);
            mTexVerticesBuffer.position(0);
        }
    }
}
