/*
 * Creates an empty GL texture of a fixed size and format the first time it is prepared. It reuses
 * the base class's shared id array and parameter setup, then records the new id and marks itself
 * loaded.
 */
package texture;

import android.opengl.GLES20;

import com.meizu.common.renderer.wrapper.GLES20Wrapper;

import app.gl.GLCanvas;

import app.render.GLHelper;

/**
 * 提前分配纹理
  */
public class AllocatedTexture extends BasicTexture {

    public AllocatedTexture(int width,int height,int format){
        this.format=format;
        setSize(width,height);
    }

    /**
     * Runs on each bind, but does GL work only while the texture is not ready, so storage is
     * allocated at most once per load.
     */
    @Override
    protected void prepare(GLCanvas renderer) {
        if(!isReady()){
            GLES20Wrapper.glGenTextures(1,textureIds,0);
            bindAndSetParams(getTarget(),textureIds[0]);
            GLHelper.texStorage2D(GLES20.GL_TEXTURE_2D, 1, format, getWidth(), getHeight());
            // Copied out at once because textureIds is a static array that the next texture to be
            // generated overwrites.
            textureId = textureIds[0];
            setLoadState(renderer,true);
        }
    }



}
