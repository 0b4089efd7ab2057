/*
 * Creates a texture with no pixel data, sized and formatted at construction, on the first prepare.
 * RGB textures are marked flipY, and the two-argument constructor defaults to RGBA.
 */
package texture;

import android.opengl.GLES20;

import com.meizu.common.renderer.wrapper.GLES20Wrapper;

import app.gl.GLCanvas;

/**
 * 空白纹理
 */
public class BlankTexture extends  BasicTexture{
    public BlankTexture(int width,int height,int format){
        setSize(width,height);
        // Only GL_RGB textures get flipY; any other format leaves it false.
        setFlipY(format==GLES20.GL_RGB);
        this.format=format;
    }
    public BlankTexture(int width,int height){
        this(width,height, GLES20.GL_RGBA);
    }

    @Override
    protected  void prepare(GLCanvas renderer){
        if (!isReady()) {
            GLES20Wrapper.glGenTextures(1, textureIds, 0);
            bindAndSetParams(getTarget(), textureIds[0]);
            // Passing null pixels allocates storage of the given size without filling it, and the
            // same format serves as internal and pixel format.
            GLES20Wrapper.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,format, getWidth(), getHeight(), 0, format, GLES20.GL_UNSIGNED_BYTE,null);
            textureId = textureIds[0];
            setLoadState(renderer,true);
        }

    }
}
