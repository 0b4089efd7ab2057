package graphics;

import android.opengl.GLES20;

/**
 * The GL format and data type a texture is allocated with.
 */
public enum PixelFormat {
    RGB888(GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE);

    final int glFormat;
    final int glType;

    PixelFormat(int glFormat, int glType) {
        this.glFormat = glFormat;
        this.glType = glType;
    }
}
