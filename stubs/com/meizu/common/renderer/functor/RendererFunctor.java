// Stand-in for the vendor's renderer functor (com.meizu.common.renderer, Flyme only): there is no
// GL renderer here. It fills its bounds with the colour of its parameters (RGB) at its alpha.
package com.meizu.common.renderer.functor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import params.RenderConfig.Params;

/** A functor drawn with render parameters. */
public class RendererFunctor extends DrawGLFunctor {
    protected final Paint mPaint = new Paint();
    private final Params mParams = new Params();
    private final boolean mAntiAlias;

    public RendererFunctor(boolean antiAlias) {
        mAntiAlias = antiAlias;
        mPaint.setAntiAlias(antiAlias);
    }

    public Params getParams() {
        return mParams;
    }

    public boolean isAntiAlias() {
        return mAntiAlias;
    }

    @Override
    protected void onDraw(Canvas canvas, Rect bounds) {
        mPaint.setColor(mParams.getColor() | 0xFF000000);
        mPaint.setAlpha(getAlpha());
        canvas.drawRect(bounds, mPaint);
    }
}
