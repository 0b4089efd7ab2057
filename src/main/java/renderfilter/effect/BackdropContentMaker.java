/*
 * Copies the part of the currently bound framebuffer that lies under the clip rect into a texture,
 * so later steps can work on what was already drawn there. ContentMaker.process runs the size
 * checks before makeContent, so the texture is built in onClipSizeChanged before its first use.
 */
package renderfilter.effect;

import android.opengl.GLES20;

import com.alnovia.renderfilter.functor.DrawGlInfo;

import graphics.ColorTexture;
import graphics.PixelFormat;
import graphics.Texture;
import util.GlRenderUtils;

/**
 * @hide
 */
public class BackdropContentMaker extends ContentMaker {

    private ColorTexture texture;

    @Override
    protected String getTraceName() {
        return "BackdropContentMaker";
    }

    @Override
    protected void onCreate() {

    }

    @Override
    protected void onRelease() {
        GlRenderUtils.disposeQuietly(texture);
        texture = null;
    }

    @Override
    protected void onClipSizeChanged(int newClipWidth, int newClipHeight) {
        GlRenderUtils.disposeQuietly(texture);

        // The clipWidth and clipHeight fields already hold the new sizes here, because
        // BaseFilter.process stores them before calling this hook.
        texture = new ColorTexture(PixelFormat.RGB888,
                                   clipWidth, clipHeight,
                                   GLES20.GL_LINEAR, GLES20.GL_REPEAT);
    }

    @Override
    protected Texture makeContent(DrawGlInfo drawGlInfo) {
        texture.bind(0, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        // GL reads the framebuffer from a bottom-left origin, so the source y is height minus
        // clipBottom: with height 1000 and a clip from 100 to 300, 200 rows are copied starting at
        // y 700.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0,  drawGlInfo.clipLeft,  drawGlInfo.height - drawGlInfo.clipBottom, drawGlInfo.clipRight - drawGlInfo.clipLeft, drawGlInfo.clipBottom - drawGlInfo.clipTop);
        return texture;
    }
}
