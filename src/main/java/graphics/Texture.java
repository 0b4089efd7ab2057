package graphics;

import android.opengl.GLES20;

import lifecycle.Disposable;

/**
 * A 2D GL texture of a known size.
 */
public abstract class Texture implements Disposable {
    protected final int handle;
    protected final int width;
    protected final int height;

    protected Texture(int width, int height) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        this.handle = ids[0];
        this.width = width;
        this.height = height;
    }

    /**
     * Binds the texture to the texture unit and sets its filter for both minification and
     * magnification and its wrap mode for both axes.
     */
    public void bind(int unit, int filter, int wrap) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void dispose() {
        GLES20.glDeleteTextures(1, new int[]{handle}, 0);
    }
}
