/*
 * Renders offscreen into this colour texture through a framebuffer made at construction, with
 * optional depth and stencil renderbuffers. Callers wrap their drawing in begin() and end().
 * begin() records the current framebuffer, viewport and scissor state in fields that end() reads
 * back, so each begin() needs its own end() and calls on one instance must not nest.
 */
package graphics;

import android.opengl.GLES20;

import util.GlRenderUtils;

/**
 * A texture with its own framebuffer. Between begin() and end() drawing goes into the texture;
 * end() gives back the framebuffer, viewport and scissor test that were set before begin().
 */
public class RenderTarget extends ColorTexture {
    private final int[] framebuffer = new int[1];
    private final int[] renderbuffers = new int[2];
    private final int[] previousFramebuffer = new int[1];
    private final int[] previousViewport = new int[4];
    private boolean previousScissor;

    public RenderTarget(PixelFormat format, int width, int height, boolean hasDepth, boolean hasStencil) {
        super(format, width, height, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        // Saved so that creating the target leaves the caller's framebuffer bound once the
        // constructor returns.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, handle, 0);
        // Both names are generated whatever the flags say, so dispose() can delete both without
        // tracking which were used.
        GLES20.glGenRenderbuffers(2, renderbuffers, 0);
        if (hasDepth) {
            attachRenderbuffer(renderbuffers[0], GLES20.GL_DEPTH_COMPONENT16, GLES20.GL_DEPTH_ATTACHMENT);
        }
        if (hasStencil) {
            attachRenderbuffer(renderbuffers[1], GLES20.GL_STENCIL_INDEX8, GLES20.GL_STENCIL_ATTACHMENT);
        }
        GlRenderUtils.checkFramebufferStatus();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
    }

    private void attachRenderbuffer(int renderbuffer, int format, int attachment) {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
        // Storage matches the texture's size, since GLES 2.0 requires all attachments of one
        // framebuffer to have equal dimensions.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, format, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, attachment, GLES20.GL_RENDERBUFFER, renderbuffer);
    }

    public void begin() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0);
        previousScissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        // The viewport covers the whole texture. For example, a 512x256 target gets (0, 0, 512,
        // 256) whatever viewport the screen used.
        GLES20.glViewport(0, 0, width, height);
        // A scissor rectangle left over from screen drawing would otherwise clip the offscreen
        // draw.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    public void end() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        // Re-enabled only when it was on before, since begin() always left it disabled.
        if (previousScissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        }
    }

    @Override
    public void dispose() {
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        GLES20.glDeleteRenderbuffers(2, renderbuffers, 0);
        super.dispose();
    }
}
