/*
 * Base drawable that hands drawing and alpha to a DrawGLFunctor supplied by its shared
 * ConstantState through createFunctor. Empty bounds draw through the functor's own draw, and
 * non-empty bounds draw inside that rectangle. Hiding the drawable starts a fade through hide.
 * getConstantState writes the current changing-config mask into the state before returning it, so
 * drawables built from that state can report the same mask.
 */
package app.renderer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.meizu.common.renderer.functor.DrawGLFunctor;

public abstract class BaseFunctorDrawable extends Drawable {
    protected BaseFunctorState state;

    protected BaseFunctorDrawable(BaseFunctorState state) {
        this.state = state;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // Empty bounds, such as before setBounds is called, pass no rectangle and leave placement
        // to the functor's own draw.
        if (rect.isEmpty()) {
            state.createFunctor().draw(canvas);
        } else {
            state.createFunctor().drawInBounds(canvas, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (getAlpha() != alpha) {
            state.createFunctor().setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return state.createFunctor().getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Only full alpha counts as opaque: 255 reports OPAQUE, and 254 reports TRANSLUCENT.
        return getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    public void fadeOut() {
        state.createFunctor().hide(20, false);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // super.setVisible returns true only on an actual change, so fadeOut runs once per switch
        // to hidden and not on repeated hide calls.
        if (changed && !visible) fadeOut();
        return changed;
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        // Writes the merged mask, which is the superclass bits OR the stored bits, back into the
        // shared state.
        state.changingConfigs = getChangingConfigurations();
        return state;
    }

    public static abstract class BaseFunctorState extends Drawable.ConstantState {
        int changingConfigs;
        DrawGLFunctor functor;

        protected abstract DrawGLFunctor createFunctor();

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }
    }
}
