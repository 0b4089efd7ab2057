package pipeline;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;

import graphics.Texture;
import lifecycle.Disposable;
import renderfilter.effect.ContentMaker;
import renderfilter.effect.DecorFilter;
import renderfilter.effect.SingleInputFilter;
import util.GlRenderUtils;

/**
 * One frame of a functor: the content maker makes a texture of the clip, the filter (if any)
 * processes it, and the decor filter draws the result into the clip of the current framebuffer.
 */
public class RenderPipeline implements Disposable {
    private final ContentMaker content;
    private final SingleInputFilter filter;
    private final DecorFilter decor;

    private RenderPipeline(Builder builder) {
        content = builder.content;
        filter = builder.filter;
        decor = builder.decor;
    }

    /**
     * Draws nothing for empty bounds or an empty clip.
     */
    @RenderThread
    public void render(Rect bounds, DrawGlInfo drawInfo) {
        if (bounds.isEmpty() || drawInfo.getClipWidth() <= 0 || drawInfo.getClipHeight() <= 0) {
            return;
        }
        Texture texture = content.process(null, drawInfo);
        if (filter != null) {
            texture = filter.process(texture, drawInfo);
        }
        // The decor output is premultiplied, as the canvas it is drawn into.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        decor.drawDecor(texture, drawInfo, content.getMatrix());
    }

    /**
     * Frees the GL resources of every stage. The pipeline stays usable: the next render creates
     * them again.
     */
    @Override
    public void dispose() {
        GlRenderUtils.disposeQuietly(content);
        GlRenderUtils.disposeQuietly(filter);
        GlRenderUtils.disposeQuietly(decor);
    }

    public static class Builder {
        private ContentMaker content;
        private SingleInputFilter filter;
        private DecorFilter decor;

        public Builder content(ContentMaker content) {
            this.content = content;
            return this;
        }

        public Builder filter(SingleInputFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder decor(DecorFilter decor) {
            this.decor = decor;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
