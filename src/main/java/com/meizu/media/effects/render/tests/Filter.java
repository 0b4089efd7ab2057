/*
 * No-op base for the filters that EffectRender calls through render and release.
 */
package com.meizu.media.effects.render.tests;

public class Filter {
    public void render(GLTexture tex, float[] texMatrix, int x, int y, int w, int h) {
    }

    public void release() {
    }
}
