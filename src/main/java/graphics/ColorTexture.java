package graphics;

import android.opengl.GLES20;

/**
 * A texture allocated empty in the given format, to be drawn or copied into.
 */
public class ColorTexture extends Texture {
    public ColorTexture(PixelFormat format, int width, int height, int filter, int wrap) {
        super(width, height);
        bind(0, filter, wrap);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format.glFormat, width, height, 0,
                format.glFormat, format.glType, null);
    }
}
