// Stand-in for the render parameters of the vendor's renderer (com.meizu.common.renderer, Flyme
// only), which the app imports as params.RenderConfig.Params: a functor's tint colour and blur
// radius.
package params;

/** Holder of the parameters a renderer functor draws with. */
public final class RenderConfig {
    private RenderConfig() {
    }

    public static final class Params {
        private int mColor;
        private float mRadius;

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public float getRadius() {
            return mRadius;
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }
    }
}
