/*
 * Blur drawable whose state holds a BlurFunctor that setAntiAlias creates, and getFunctor and
 * createFunctor both return that same instance. The public constructors always start with
 * anti-aliasing off and then set the radius on the new functor's params, using 1 by default.
 * newDrawable goes through the copy constructor, so each copy gets its own functor with the same
 * radius, color and alpha.
 */
package app.renderer;

import com.meizu.common.renderer.functor.BlurFunctor;
import com.meizu.common.renderer.functor.RendererFunctor;

public class BlurRendererDrawable extends AbstractRendererDrawable {
    public BlurRendererDrawable(float radius) {
        this(new BlurRendererState(false));
        // The radius can only be set after this(...) returns, because getRenderer needs the state
        // and its functor to exist.
        getRenderer().setRadius(radius);
    }

    public BlurRendererDrawable() {
        this(1);
    }

    protected BlurRendererDrawable(BlurRendererState state) {
        super(state);
    }

    @Override
    protected BlurRendererState getRendererState() {
        return ((BlurRendererState) state);
    }

    public void setDither(boolean dither) {
        getRendererState().createFunctor().setDither(dither);
    }

    public static class BlurRendererState extends AbstractRendererState {
        BlurRendererState(boolean useSkip) {
            super(useSkip);
        }

        BlurRendererState(BlurRendererState state) {
            super(state);
        }

        @Override
        protected RendererFunctor getFunctor() {
            return createFunctor();
        }

        @Override
        protected void setAntiAlias(boolean antiAlias) {
            functor = new BlurFunctor(antiAlias);
        }

        @Override
        protected BlurFunctor createFunctor() {
            return (BlurFunctor) functor;
        }

        @Override
        public BlurRendererDrawable newDrawable() {
            return new BlurRendererDrawable(new BlurRendererState(this));
        }
    }
}
