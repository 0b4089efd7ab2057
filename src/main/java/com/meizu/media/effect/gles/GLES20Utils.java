/*
 * Static helpers that turn a pending GL error into an exception, clear the color buffer and set an
 * identity matrix.
 */
package com.meizu.media.effect.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class GLES20Utils {
    public static void checkGlError(String op) {
        // Reads only one pending error flag; any other flags stay set.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError " + error;
            throw new RuntimeException(msg);
        }
    }

    public static void clear(float r, float g, float b, float a) {
        GLES20.glClearColor(r, g, b, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void setIdentityM(float[] sm, int smOffset) {
        Matrix.setIdentityM(sm, smOffset);
    }
}
