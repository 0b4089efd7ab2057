package com.meizu.media.effects.render.tests;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base class to represent a given shader program
 */
public class GLShaderProgram {
    private static final String POSITION_ATTACHMENT = "a_position";
    private static final String TEX_COORDS_ATTACHMENT = "a_texcoord";
    private static final String MVP_MATRIX_VAR = "uMVPMatrix";
    private static final String TEX_MATRIX_VAR = "utexMatrix";
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Position coordinates
     */
    public static final float[] POS_VERTICES = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
    /**
     * Texture coordinates
     */
    public static final float[] TEX_VERTICES = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

    /**
     * Both matrices start as identity. The setters copy into them, so the caller's arrays can be
     * reused.
     */
    private final float[] mMVPMatrix = new float[16];
    private final float[] mTexMatrix = new float[16];

    protected int mProgram;
    protected int mPosCoordHandle;
    protected int mTexCoordHandle;
    protected int mTexMatrixHandle;
    protected int mMVPMatrixHandle;
    protected FloatBuffer mPosVertices;
    protected FloatBuffer mTexVertices;
    /**
     * True from a successful beginScene until endScene draws. setViewport and setRenderTarget do
     * nothing outside that span.
     */
    protected boolean mIsRendering = false;

    /**
     * Create a new shader program.
     *
     * @param vertexShader the vertex shader source
     * @param fragmentShader the fragment shader source
     */
    public GLShaderProgram(String vertexShader, String fragmentShader) {
        // A program of 0 means glCreateProgram failed. The handles then stay 0 and beginScene does
        // not start a scene.
        mProgram = createProgram(vertexShader, fragmentShader);
        if (mProgram != 0) {
            mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, POSITION_ATTACHMENT);
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, TEX_COORDS_ATTACHMENT);

            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, MVP_MATRIX_VAR);
            mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, TEX_MATRIX_VAR);
        }
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
    }

    /**
     * Checks for GL errors
     *
     * @param op GL operation name
     */
    protected static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Creates an OpenGL ES program for the specified shaders attaching both.
     *
     * @param vertexShader the vertex shader
     * @param fragmentShader the fragment shader
     * @return a new OpenGL ES program
     */
    protected static int createProgram(String vertexShader, String fragmentShader) {
        // Shader compile failures throw from loadShader before any program is created.
        int vertexShaderHandle = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int pixelShader;
        try {
            pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vertexShaderHandle);
            throw e;
        }
        int program = GLES20.glCreateProgram();

        if (program != 0) {
            GLES20.glAttachShader(program, vertexShaderHandle);
            checkGlError("glAttachShader vertexShaderHandle");
            GLES20.glAttachShader(program, pixelShader);
            checkGlError("glAttachShader fragmentShaderHandle");
            GLES20.glLinkProgram(program);
            // The attached shaders are only flagged here and are freed together with the program.
            GLES20.glDeleteShader(vertexShaderHandle);
            GLES20.glDeleteShader(pixelShader);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // When linking fails, the program is deleted before the exception, so no half-built
            // program is kept.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String info = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new RuntimeException("Could not link program: " + info);
            }
        } else {
            GLES20.glDeleteShader(vertexShaderHandle);
            GLES20.glDeleteShader(pixelShader);
        }

        return program;
    }

    /**
     * Creates an OpenGL ES vertex buffer from the provided coordinates
     *
     * @param vertices an array containing the coordinates
     * @param floatSize float size in bytes
     * @return a new FloatBuffer containing the position coordinates
     */
    protected static FloatBuffer createVerticesBuffer(final float[] vertices, final int floatSize) {
        // GL reads this buffer from native code, so it must be direct and in native byte order.
        // For example, 8 floats × 4 bytes = 32 bytes.
        FloatBuffer rBuffer = ByteBuffer.allocateDirect(vertices.length * floatSize).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Sets the position back to 0 so glVertexAttribPointer reads from the first vertex.
        rBuffer.put(vertices).position(0);
        return rBuffer;
    }

    /**
     * Loads the provided shader in the program
     *
     * @param shaderType the type of shader (either GL_FRAGMENT_SHADER or GL_VERTEX_SHADER)
     * @param source the shader source code
     * @return an OpenGL handle to the shader
     */
    protected static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);

        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // On failure the source is logged, the shader is deleted and an exception is thrown. A
            // shader of 0 from a failed create is returned as it is.
            if (0 == compiled[0]) {
                String info = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                Log.e("@@@",source);
                throw new RuntimeException("Could not compile shader " + shaderType + ":" + info);
            }
        }

        return shader;
    }

    /**
     * Tells to the GPU to use this current program and set the scene ready to be drawn.
     *
     * Usually call this before bind the render targets
     *
     * @return true in case the shader may be used, otherwise false
     */
    public boolean beginScene() {
        if (mProgram != 0) {
            GLES20.glUseProgram(mProgram);
            checkGlError("glUseProgram");
            mIsRendering = true;
        }
        // With no program this returns false, unless an earlier scene was left open.
        return mIsRendering;
    }

    /**
     * Draws the scene with the current vertices and matrices and ends it.
     *
     * Usually call this after setting the render target
     */
    public void endScene() {
        if (mIsRendering) {
            // Built on first draw only when no setter has supplied a buffer.
            if (mPosVertices == null) {
                mPosVertices = createVerticesBuffer(POS_VERTICES, FLOAT_SIZE_BYTES);
            }
            if (mTexVertices == null) {
                mTexVertices = createVerticesBuffer(TEX_VERTICES, FLOAT_SIZE_BYTES);
            }

            // Two floats per vertex, tightly packed (stride 0).
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);

            GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
            GLES20.glEnableVertexAttribArray(mPosCoordHandle);
            checkGlError("vertex attribute setup");

            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mTexMatrix, 0);

            // Four vertices as a triangle strip give two triangles covering the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            checkGlError("glDrawArrays");

            // Reached only if drawing raised no GL error. A thrown check leaves the scene marked
            // open.
            mIsRendering = false;
        }
    }

    /**
     * Release all the resources
     */
    public void release() {
        // Afterwards mProgram is 0, so beginScene reports no scene, the setters do nothing, and a
        // repeat call is harmless.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            checkGlError("glDeleteProgram");
            mProgram = 0;
        }
    }

    /**
     * Set the host values for the shader
     *
     * @param varNames the uniform variable name
     * @param value the uniform value
     */
    public void setHostValue(String varNames, float value) {
        if (mProgram != 0 && varNames != null && varNames != "") {
            // The location is looked up on every call. An unknown name gives -1, which glUniform
            // ignores.
            int handle = GLES20.glGetUniformLocation(mProgram, varNames);
            GLES20.glUniform1f(handle, value);
        }
    }

    /**
     * Set the host values for the shader
     *
     * @param varNames the uniform variable name
     * @param value the uniform value
     */
    public void setHostValue(String varNames, float[] value) {
        if (mProgram != 0 && varNames != null && varNames != "") {
            int handle = GLES20.glGetUniformLocation(mProgram, varNames);
            // Uploads value.length floats as a float-array uniform. A null array throws
            // NullPointerException.
            GLES20.glUniform1fv(handle, value.length, value, 0);
        }
    }

    /**
     * Set the MVP matrix to be used in the vertex shader
     *
     * @param matrix the MVP matrix
     */
    public void setMVPMatrix(float[] matrix) {
        if (matrix != null) {
            // Copies exactly 16 floats. A shorter array throws ArrayIndexOutOfBoundsException.
            System.arraycopy(matrix, 0, mMVPMatrix, 0, mMVPMatrix.length);
        }
    }

    /**
     * Set the vertices coordinates to be used in the vertex shader
     *
     * @param coords the vertices coordinates
     */
    public void setPosVertices(float[] coords) {
        if (coords != null) {
            // Allocates a new direct buffer on every call. It needs at least 4 x/y pairs, because
            // the draw reads 4 vertices.
            mPosVertices = createVerticesBuffer(coords, FLOAT_SIZE_BYTES);
        }
    }

    /**
     * Binds the provided texture to the given target handle
     *
     * @param targetHandle the sampler handle
     * @param inputTarget the input target
     * @param inputTex the input texture
     * @param textureTarget the texture target the input texture is bound to
     */
    public void setRenderTarget(String targetHandle, int inputTarget, int inputTex, int textureTarget) {
        if (mProgram != 0 && mIsRendering) {
            // inputTarget is both the texture unit and the value written to the sampler, so the
            // two always agree.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + inputTarget);
            checkGlError("glActiveTexture");

            GLES20.glBindTexture(textureTarget, inputTex);
            checkGlError("glBindTexture");

            // The uniform goes to the program in use, which beginScene selected with glUseProgram.
            int texLoc = GLES20.glGetUniformLocation(mProgram, targetHandle);
            GLES20.glUniform1i(texLoc, inputTarget);
        }
    }

    /**
     * Set the tex matrix to be used in the vertex shader
     *
     * @param matrix the texture matrix
     */
    public void setTexMatrix(float[] matrix) {
        if (matrix != null) {
            System.arraycopy(matrix, 0, mTexMatrix, 0, mTexMatrix.length);
        }
    }

    /**
     * Set the texture coordinates to be used in the vertex shader
     *
     * @param coords the texture coordinates
     */
    public void setTexVertices(float[] coords) {
        if (coords != null) {
            // Allocates a new buffer on every call, and the filters call this once per frame.
            mTexVertices = createVerticesBuffer(coords, FLOAT_SIZE_BYTES);
        }
    }

    /**
     * Set the viewport to be used before drawing.
     *
     * Having different viewport sizes is a simple way to do scaling.
     *
     * @param x origin of the viewport
     * @param y origin of the viewport
     * @param w new width
     * @param h new height
     */
    public void setViewport(int x, int y, int w, int h) {
        if (mProgram != 0 && mIsRendering) {
            // The viewport is global GL state and stays in effect after the scene ends.
            GLES20.glViewport(x, y, w, h);
            checkGlError("glViewport");
        }
    }
}
