/*
 * Compiles and links a vertex and fragment shader pair, then draws one quad with it. Drawing
 * follows a fixed order. beginScene activates the program and sets the rendering flag. setViewport
 * and setRenderTarget act only while that flag is set. endScene uploads the vertex attributes and
 * both matrices, draws and clears the flag. Uniforms passed to setHostValue go to the program
 * currently in use, so they belong between beginScene and endScene. Position and texture buffers
 * are built lazily from the default arrays unless the setters replace them.
 */
package com.meizu.media.effect.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLShaderProgram {
    /**
     * Clip-space corners ordered bottom-left, bottom-right, top-left, top-right, so a 4-vertex
     * triangle strip covers the whole viewport.
     */
    public static final float[] POS_VERTICES = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };
    /**
     * Texture coordinates pair with the position corners but with t reversed, so the bottom-left
     * corner samples t=1 and the image is flipped vertically relative to the positions.
     */
    public static final float[] TEX_VERTICES = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, };

    private static final int FLOAT_SIZE_BYTES = 4;

    protected int mProgram;
    protected int mPosCoordHandle;
    protected int mTexCoordHandle;
    protected int mMVPMatrixHandle;
    protected int mTexMatrixHandle;

    /**
     * True only between a beginScene that found a program and the matching endScene; it gates
     * setViewport, setRenderTarget and the draw.
     */
    protected boolean mIsRendering;

    /**
     * Identity until a setter copies 16 values in; the caller's array itself is not kept.
     */
    private final float[] mMVPMatrix = new float[16];
    private final float[] mTexMatrix = new float[16];

    protected FloatBuffer mPosVertices;
    protected FloatBuffer mTexVertices;

    public GLShaderProgram(String vss, String fss) {
        mIsRendering = false;
        mProgram = createProgram(vss, fss);
        Log.d("shader_handle", "GLShaderProgram program:" + mProgram);
        // An attribute or uniform name that is absent or inactive in the shaders yields -1.
        if (mProgram != 0) {
            mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "utexMatrix");
        }

        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
    }

    protected static int createProgram(String vss, String fss) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vss);
        int fs;
        // If the fragment shader fails, the vertex shader that was already created is deleted
        // before the exception is rethrown.
        try {
            fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fss);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vs);
            throw e;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vs);
            GLES20Utils.checkGlError("glAttachShader vertexShaderHandle");
            GLES20.glAttachShader(program, fs);
            GLES20Utils.checkGlError("glAttachShader fragmentShaderHandle");
            GLES20.glLinkProgram(program);
            // Deleting after linking only marks the shaders, because they stay attached; GL frees
            // them when the program is deleted.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String info = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new RuntimeException("Could not link program: " + info);
            }
        }
        return program;
    }

    /**
     * Direct buffer in native byte order, as client-side vertex arrays need. Its position is reset
     * to 0 so GL reads from the first float; for example, 8 floats take 32 bytes.
     */
    protected static FloatBuffer createVerticesBuffer(float[] vertices, int floatSize) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(vertices.length * floatSize).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(vertices).position(0);
        return buffer;
    }

    protected static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A zero status means compilation failed; the info log is read before the shader is
            // deleted.
            if (compiled[0] == 0) {
                String info = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Could not compile shader " + shaderType + ":" + info);
            }
        }
        return shader;
    }

    /**
     * Returns the rendering flag; without a program this call does not set it.
     */
    public boolean beginScene() {
        if (mProgram != 0) {
            GLES20.glUseProgram(mProgram);
            GLES20Utils.checkGlError("glUseProgram");
            mIsRendering = true;
        }
        return mIsRendering;
    }

    public void endScene() {
        if (mIsRendering) {
            // Buffers are created on the first draw if no setter supplied them.
            if (mPosVertices == null) {
                mPosVertices = createVerticesBuffer(POS_VERTICES, FLOAT_SIZE_BYTES);
            }
            if (mTexVertices == null) {
                mTexVertices = createVerticesBuffer(TEX_VERTICES, FLOAT_SIZE_BYTES);
            }
            // Each vertex has 2 tightly packed floats (stride 0).
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);
            GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
            GLES20.glEnableVertexAttribArray(mPosCoordHandle);
            GLES20Utils.checkGlError("vertex attribute setup");

            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mTexMatrix, 0);
            // Four vertices in a strip make two triangles that share vertices 1 and 2.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20Utils.checkGlError("glDrawArrays");
            mIsRendering = false;
        }
    }

    public void release() {
        if (mProgram != 0) {
            Log.d("shader_handle", "GLShaderProgram release program:" + mProgram);
            GLES20.glDeleteProgram(mProgram);
            // Zeroed so later uniform and render-target calls skip GL work.
            mProgram = 0;
        }
    }

    public void setHostValue(String name, float value) {
        if (mProgram != 0 && name != null && !name.isEmpty()) {
            // The location is looked up on every call; GL silently ignores -1 for a name that is
            // not active.
            int loc = GLES20.glGetUniformLocation(mProgram, name);
            GLES20.glUniform1f(loc, value);
        }
    }

    public void setHostValue(String name, int value) {
        if (mProgram != 0 && name != null && !name.isEmpty()) {
            int loc = GLES20.glGetUniformLocation(mProgram, name);
            GLES20.glUniform1i(loc, value);
        }
    }

    public void setHostValue(String name, float[] value) {
        if (mProgram != 0 && name != null && !name.isEmpty()) {
            int loc = GLES20.glGetUniformLocation(mProgram, name);
            // The count is the array length, so it fills that many elements of a float array
            // uniform, starting at the named one.
            GLES20.glUniform1fv(loc, value.length, value, 0);
        }
    }

    public void setHostValue2f(String name, float v1, float v2) {
        if (mProgram != 0 && name != null && !name.isEmpty()) {
            int loc = GLES20.glGetUniformLocation(mProgram, name);
            GLES20.glUniform2f(loc, v1, v2);
        }
    }

    public void setHostValue4f(String name, float v1, float v2, float v3, float v4) {
        if (mProgram != 0 && name != null && !name.isEmpty()) {
            int loc = GLES20.glGetUniformLocation(mProgram, name);
            GLES20.glUniform4f(loc, v1, v2, v3, v4);
        }
    }

    public void setMvpMatrix(float[] matrix) {
        if (matrix != null) {
            // Copies exactly 16 floats; a shorter array throws.
            System.arraycopy(matrix, 0, mMVPMatrix, 0, mMVPMatrix.length);
        }
    }

    public void setPosVertices(float[] vertices) {
        if (vertices != null) {
            // Builds a new buffer on each call; the draw still uses 4 vertices, so the array needs
            // 8 floats.
            mPosVertices = createVerticesBuffer(vertices, FLOAT_SIZE_BYTES);
        }
    }

    public void setRenderTarget(String name, int textureIndex, int textureID, int textureType) {
        if (mProgram != 0 && mIsRendering) {
            // textureIndex selects the texture unit (1 gives GL_TEXTURE1), and the sampler uniform
            // called name is pointed at that same unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
            GLES20Utils.checkGlError("glActiveTexture");
            GLES20.glBindTexture(textureType, textureID);
            GLES20Utils.checkGlError("glBindTexture");
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, name), textureIndex);
        }
    }

    public void setTexMatrix(float[] matrix) {
        if (matrix != null) {
            System.arraycopy(matrix, 0, mTexMatrix, 0, mTexMatrix.length);
        }
    }

    public void setTexVertices(float[] vertices) {
        if (vertices != null) {
            mTexVertices = createVerticesBuffer(vertices, FLOAT_SIZE_BYTES);
        }
    }

    public void setViewport(int x, int y, int width, int height) {
        // Applied only while a scene is open.
        if (mProgram != 0 && mIsRendering) {
            GLES20.glViewport(x, y, width, height);
            GLES20Utils.checkGlError("glViewport");
        }
    }
}
