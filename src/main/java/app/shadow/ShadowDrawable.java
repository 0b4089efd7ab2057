/*
 * Shadow drawable whose pipeline takes backdrop content through RenderFilter's default filter,
 * built from the given sigmas and blur level, with the level defaulting to 7. The state keeps only
 * these three values. newDrawable therefore builds a new drawable and state from them, so tint and
 * alpha set on the original are not carried over.
 */
package app.shadow;

import androidx.annotation.NonNull;

import pipeline.RenderPipeline;

import renderfilter.RenderFilter;
import renderfilter.effect.BackdropContentMaker;

public class ShadowDrawable extends FunctorDrawable<ShadowDrawable.ShadowState> {
    public ShadowDrawable(float sigmaX, float sigmaY) {
        this(sigmaX, sigmaY, 7);
    }

    public ShadowDrawable(float sigmaX, float sigmaY, int blurLevel) {
        super(new ShadowState(sigmaX, sigmaY, blurLevel));
    }

    static class ShadowState extends FunctorDrawable.FunctorState {
        private final float sigmaX;
        private final float sigmaY;
        private final int blurLevel;

        public ShadowState(float sigmaX, float sigmaY, int blurLevel) {
            this.sigmaX = sigmaX;
            this.sigmaY = sigmaY;
            this.blurLevel = blurLevel;
        }

        @Override
        protected RenderPipeline.Builder createRenderBuilder() {
            return new RenderPipeline.Builder()
                    .content(new BackdropContentMaker())
                    .filter(RenderFilter.createDefaultFilter(sigmaX, sigmaY, blurLevel));
        }

        @NonNull
        @Override
        public ShadowDrawable newDrawable() {
            return new ShadowDrawable(sigmaX, sigmaY, blurLevel);
        }
    }
}
