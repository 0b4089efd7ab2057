// Stand-in for the vendor's blur functor (com.meizu.common.renderer, Flyme only): there is no GL
// renderer and nothing behind the view to blur here, so it draws the plain tint of its parameters
// over its bounds (RendererFunctor) and ignores the radius.
package com.meizu.common.renderer.functor;

/** Blurs what lies behind its bounds and tints it. */
public class BlurFunctor extends RendererFunctor {
    public BlurFunctor(boolean antiAlias) {
        super(antiAlias);
    }

    public void setDither(boolean dither) {
        mPaint.setDither(dither);
    }
}
