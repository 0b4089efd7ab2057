// Stand-in for the vendor's GL draw functor (com.meizu.common.renderer, Flyme only): there is no
// GL functor here. The functor draws into the canvas directly, at its alpha.
package com.meizu.common.renderer.functor;

import android.graphics.Canvas;
import android.graphics.Rect;

/** Draws into a view's canvas; subclasses say what. */
public class DrawGLFunctor {
    private int mAlpha = 255;

    /** Draws over the canvas's whole clip. */
    public void draw(Canvas canvas) {
        Rect clip = canvas.getClipBounds();
        drawInBounds(canvas, clip.left, clip.top, clip.right, clip.bottom);
    }

    public void drawInBounds(Canvas canvas, int left, int top, int right, int bottom) {
        onDraw(canvas, new Rect(left, top, right, bottom));
    }

    protected void onDraw(Canvas canvas, Rect bounds) {
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    /**
     * The vendor fades the functor out over the frames and then frees its GL buffers. The
     * stand-in holds no buffers, and the view stops drawing a hidden drawable by itself.
     */
    public void hide(int frames, boolean release) {
    }
}
