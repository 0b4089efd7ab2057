package com.meizu.media.effects.render.tests;

import android.opengl.GLES20;

public class GLES20Utils {
    /**
     * Binds the framebuffer and, when a texture is given, attaches it as colour 0. (0, 0) draws to
     * the screen.
     */
    public static void setFramebuffer(int framebuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        if (framebuffer != 0 && texture != 0) {
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture, 0);
        }
    }
}
