/*
 * Holds one texture reference of type a, which starts null and is set and read by callers.
 */
package com.meizu.media.renders.filter;

import com.meizu.common.renderer.effect.d.a;

public class EffectRenderContext {
    private a mTexture;

    public EffectRenderContext() {
    }

    public a getTexture() {
        return mTexture;
    }

    public void setTexture(a texture) {
        mTexture = texture;
    }
}
