/*
 * Extends the functor drawable with renderer params: color and radius live in the Params of the
 * state's RendererFunctor, and getRenderer reaches them through the state on every call. A color
 * filter is reduced to its color alone, and the PorterDuff mode goes unused.
 */
package app.renderer;

import android.graphics.PorterDuff;

import com.meizu.common.renderer.functor.RendererFunctor;

import params.RenderConfig.Params;

abstract class AbstractRendererDrawable extends BaseFunctorDrawable {
    protected AbstractRendererDrawable(AbstractRendererState state) {
        super(state);
    }

    protected abstract AbstractRendererState getRendererState();

    protected Params getRenderer() {
        return getRendererState().getFunctor().getParams();
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        setColor(color);
    }

    public void setColor(int color) {
        // Invalidates only when the color actually changes, so repeated calls with the same value
        // cause no redraw.
        if (getRenderer().getColor() != color) {
            getRenderer().setColor(color);
            invalidateSelf();
        }
    }

    public static abstract class AbstractRendererState extends BaseFunctorState {
        protected AbstractRendererState(boolean useSkip) {
            setAntiAlias(useSkip);
        }

        protected AbstractRendererState(AbstractRendererState state) {
            // setAntiAlias must run first because in the blur subclass it creates the functor that
            // the getFunctor calls below read from.
            setAntiAlias(state.getFunctor().isAntiAlias());
            getFunctor().getParams().setRadius(state.getFunctor().getParams().getRadius());
            getFunctor().getParams().setColor(state.getFunctor().getParams().getColor());
            functor.setAlpha(state.functor.getAlpha());
            changingConfigs = state.changingConfigs;
        }

        protected abstract void setAntiAlias(boolean antiAlias);

        protected abstract RendererFunctor getFunctor();
    }
}
