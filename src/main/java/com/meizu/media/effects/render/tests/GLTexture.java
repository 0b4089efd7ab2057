package com.meizu.media.effects.render.tests;

/**
 * A GL texture name with its target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES). It does not own
 * the name: whoever created the texture deletes it.
 */
public class GLTexture {
    private final int mTarget;
    private final int mTexture;

    public GLTexture(int target, int texture) {
        mTarget = target;
        mTexture = texture;
    }

    public int getTarget() {
        return mTarget;
    }

    public int getTexture() {
        return mTexture;
    }
}
