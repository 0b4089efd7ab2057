package graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A texture holding a copy of a bitmap, in the bitmap's own format (ALPHA_8 gives GL_ALPHA).
 */
public class BitmapTexture extends Texture {
    private BitmapTexture(int width, int height) {
        super(width, height);
    }

    public static BitmapTexture create(Bitmap bitmap) {
        BitmapTexture texture = new BitmapTexture(bitmap.getWidth(), bitmap.getHeight());
        texture.bind(0, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }
}
