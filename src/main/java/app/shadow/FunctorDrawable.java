/*
 * Drawable that renders through a GL functor whose callbacks drive a RenderPipeline built by the
 * concrete state. When the functor does not draw, it falls back to a plain rectangle in the tint
 * color. Construction checks that RenderFilter is initialized, attaches the drawable to its state,
 * and builds the pipeline with a DecorFilter that holds tint and alpha. onDraw renders with the
 * attached drawable's current bounds, and the context-destroyed and invoke callbacks dispose the
 * pipeline.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.functor.Functor;
import com.alnovia.renderfilter.functor.FunctorFactory;
import com.alnovia.renderfilter.functor.RenderCallback;

import pipeline.RenderPipeline;

import renderfilter.RenderFilter;
import renderfilter.effect.DecorFilter;

import util.GlRenderUtils;

abstract class FunctorDrawable<T extends FunctorDrawable.FunctorState> extends Drawable {
    private final Paint paint;
    private final T state;
    /**
     * Stays 0 within this class, so the fallback rectangle has square corners.
     */
    private int cornerRadius = 0;

    FunctorDrawable(@NonNull T state) {
        // 确保初始化
        RenderFilter.getInstance().checkInitialized();
        paint = new Paint();
        paint.setAntiAlias(true);
        // Starting transparent means the fallback draws nothing visible until setColor gives the
        // paint a color.
        paint.setColor(Color.TRANSPARENT);
        this.state = state;
        // attach must run before any draw callback, because onDraw reads this drawable's bounds.
        // initRenderer must run before setColor or setAlpha, because both write into the decor
        // params it creates.
        this.state.attach(this);
        this.state.initRenderer(state.createRenderBuilder());
    }

    public void setColor(int color) {
        // The tint goes to both paths: the DecorFilter for functor rendering and the paint for the
        // fallback.
        state.setColor(color);
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // drawFunctor returns false when rendering is disabled, when no functor exists, or when
        // the functor's draw returns false, and only then does the fallback run.
        if (state.drawFunctor(canvas)) {
            return;
        }
        // drawing fallback
        float width = getBounds().width();
        float height = getBounds().height();
        // Draws from the canvas origin using only the bounds' size. For example, bounds
        // (10,10,110,60) give a 100x50 rectangle at (0,0).
        canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha only reaches the DecorFilter, so the fallback paint keeps its own alpha.
        state.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    protected abstract static class FunctorState extends ConstantState {
        /**
         * These callbacks read renderer and drawable, which initRenderer and attach set after
         * construction. The drawable constructor calls both before any draw, so they are set by
         * the time the callbacks run.
         */
        private final RenderCallback listener = new RenderCallback() {

            @Override
            public void onContextDestroyed() {
                GlRenderUtils.disposeQuietly(renderer);
            }

            @Override
            public void onSync() {

            }

            @Override
            public void onDraw(DrawGlInfo gl) {
                renderer.render(drawable.getBounds(), gl);
            }

            @Override
            public void onInvoke(boolean immediately) {
                GlRenderUtils.disposeQuietly(renderer);
            }
        };

        private FunctorDrawable<?> drawable;
        private Functor functor;
        private RenderPipeline renderer;
        private DecorFilter params;

        public FunctorState() {
            // With rendering disabled no functor is created. drawFunctor then always returns false.
            if (RenderFilter.disabled) {
                return;
            }
            // The functor is created with the listener, so all of its callbacks come back into
            // this state.
            functor = FunctorFactory.create(listener);
        }

        void attach(FunctorDrawable<?> drawable) {
            this.drawable = drawable;
        }

        boolean drawFunctor(Canvas canvas) {
            if (RenderFilter.disabled) {
                return false;
            }
            if (functor == null) {
                return false;
            }
            return functor.draw(canvas);
        }

        public void setAlpha(int alpha) {
            params.setAlpha(alpha);
        }

        public void setColor(int color) {
            params.setTint(color);
        }

        protected abstract RenderPipeline.Builder createRenderBuilder();

        @Override
        public int getChangingConfigurations() {
            // Always returns 0, so this state adds no configuration-change bits.
            return 0;
        }

        void initRenderer(@NonNull RenderPipeline.Builder builder) {
            // params is assigned in the same expression that passes it to the builder, so later
            // setColor and setAlpha calls write into the DecorFilter handed to this pipeline.
            builder.decor(params = new DecorFilter());
            renderer = builder.build();
        }
    }
}
