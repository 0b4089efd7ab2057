/*
 * Wraps one GL framebuffer object name, which the constructor creates on the current GL context
 * and recycle deletes. The static setFramebuffer binds the default framebuffer when either
 * argument is null or has a zero name. Otherwise it binds this object with the given texture as
 * its only color attachment, then checks completeness and throws on any status but complete.
 */
package com.meizu.media.effect.gles;

import android.opengl.GLES20;

public class GLFramebuffer {
    private int mFramebufferID;

    public GLFramebuffer() {
        mFramebufferID = createFramebuffer();
    }

    protected static int createFramebuffer() {
        int[] name = new int[1];
        GLES20.glGenFramebuffers(1, name, 0);
        GLES20Utils.checkGlError("glGenFramebuffers");
        return name[0];
    }

    protected static void deleteFramebuffer(int name) {
        int[] tmp = new int[1];
        tmp[0] = name;
        GLES20.glDeleteFramebuffers(1, tmp, 0);
        GLES20Utils.checkGlError("glDeleteFramebuffer");
    }

    public static void setFramebuffer(GLFramebuffer framebuffer, GLTexture color0) {
        // A null or zero-named framebuffer or texture falls back to the default framebuffer, name
        // 0.
        if (framebuffer == null || color0 == null || framebuffer.mFramebufferID == 0 || color0.getTextureID() == 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20Utils.checkGlError("glBindFramebuffer");
            return;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer.mFramebufferID);
        GLES20Utils.checkGlError("glBindFramebuffer");

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                color0.getTextureID(), 0);
        GLES20Utils.checkGlError("glFramebufferTexture2D");

        // Every status other than complete, including ones not listed, falls through to default
        // and throws.
        switch (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)) {
        case GLES20.GL_FRAMEBUFFER_COMPLETE:
            break;
        case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
        case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
        case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
        case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
        default:
            throw new RuntimeException("Failed to initialize framebuffer object");
        }
    }

    public void recycle() {
        if (mFramebufferID != 0) {
            deleteFramebuffer(mFramebufferID);
            // Zeroing the name makes a second recycle a no-op and sends later setFramebuffer calls
            // to the default framebuffer.
            mFramebufferID = 0;
        }
    }
}
