/*
 * Wraps an offscreen render target: a blank texture sized at construction serves as the color
 * attachment, with an optional 16-bit depth renderbuffer. The GL objects are created lazily in
 * attachToCanvas, which records the canvas. release uses that canvas to delete the framebuffer,
 * the renderbuffer and the texture, then clears it, so a later attach recreates everything.
 * Attaching to a different canvas first releases the objects tied to the old one.
 */
package app.gl;

import android.opengl.GLES20;
import android.util.Log;

import com.meizu.common.renderer.wrapper.GLES20Wrapper;

import texture.BasicTexture;
import texture.BlankTexture;

public class FrameBuffer extends GLResource {

    /**
     * Color attachment; its width and height define the size of the whole buffer.
     */
    protected BasicTexture texture;

    /**
     * One-element arrays so the GL gen calls can write the new ids into them; 0 means not created.
     */
    protected int[] framebufferId = new int[1];
    protected int[] renderbufferId = new int[1];
    protected boolean hasDepthBuffer;

    /**
     * Canvas the GL objects were created for; non-null only between attachToCanvas and release.
     */
    protected GLCanvas canvas;

    protected FrameBuffer() {

    }

    public FrameBuffer(int width, int height, boolean createDepthBuffer) {
        super();
        texture = new BlankTexture(width, height);
        hasDepthBuffer = createDepthBuffer;
    }

    @Override
    public void release(int pendingFree, boolean immediate) {
        // Does nothing if the buffer was never attached, so a second release call is a no-op.
        if (canvas != null) {
            // begin to remove from gl context, and destroy texture
            texture.release(pendingFree, immediate);

            canvas.deleteFramebuffer(getFramebufferId(), immediate);
            if (hasDepthBuffer && renderbufferId[0] != 0) {
                canvas.deleteRenderbuffer(renderbufferId[0], immediate);
                renderbufferId[0] = 0;
            }

            // Zeroed ids let a later attachToCanvas start again from the unattached state.
            framebufferId[0] = 0;

            canvas = null;
        }
    }

    public boolean isDepthBuffered() {
        return hasDepthBuffer;
    }

    public int getHeight() {
        return texture.getHeight();
    }

    public int getFramebufferId() {
        return framebufferId[0];
    }

    public int getMemorySize() {
        // Byte estimate of 4 per pixel for color plus 2 for the DEPTH_COMPONENT16 depth buffer;
        // e.g. 256x256 with depth gives 256*256*6 = 393216.
        return texture == null ? 0 : 0 + texture.getWidth() * texture.getHeight() * (hasDepthBuffer ? 6 : 4);
    }

    public BasicTexture getTexture() {
        return texture;
    }

    public int getWidth() {
        return texture.getWidth();
    }

    public void attachToCanvas(GLCanvas canvas) {
        // A different canvas means the GL context changed, so the old objects are released
        // immediately before new ones are made.
        if(this.canvas != null && this.canvas != canvas) {
            // release and destroy all gl resource for current gl context
            Log.e("glrenderer", "FrameBuffer is not release when EGLContext changed.");
            release(80, true);
        }

        if(this.canvas == null) {
            int width = texture.getWidth();
            int height = texture.getHeight();
            // The texture must exist in GL before it can be attached as color attachment 0.
            texture.prepareAndCheckReady(canvas);

            GLES20Wrapper.glGenFramebuffers(1, framebufferId, 0);
            GLES20Wrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
            GLES20Wrapper.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);
            // Reset so release never deletes a stale renderbuffer id when no depth buffer is used.
            renderbufferId[0] = 0;
            if(hasDepthBuffer) {
                GLES20Wrapper.glGenRenderbuffers(1, renderbufferId, 0);
                GLES20Wrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId[0]);
                GLES20Wrapper.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width,
                    height);
                GLES20Wrapper.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, renderbufferId[0]);
                // Unbinds the renderbuffer once it is attached; the framebuffer attachment keeps
                // it referenced.
                GLES20Wrapper.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            }
            // Binds back the framebuffer id held in the canvas state's flags, so attaching does
            // not leave this buffer bound.
            GLES20Wrapper.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, canvas.getState().getFlags());

            this.canvas = canvas;
        }
    }

    /**
     * Called by the cache when a buffer is returned; it only resets the texture's target rect and
     * keeps all GL objects.
     */
    public void unlockTexture() {
        if (texture != null) {
            // reset target rect
            texture.resetRect();
        }
    }

}
