/*
 * Gives the view a width equal to its measured height times the display's width-to-height ratio,
 * as an exact spec, and passes the height spec unchanged to the parent class's measure.
 */
package com.meizu.flyme.toolbox.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * Render view whose width follows the screen's aspect ratio for the measured height.
 */

public class ScreenRatioEffectRenderView extends EffectRenderView {

    private float screenRatio;

    public ScreenRatioEffectRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Computed once at construction, e.g. 1080×2340 gives ≈0.4615, so a 1170-pixel height
        // yields a 540-pixel width; later changes to display metrics are not picked up.
        screenRatio = metrics.widthPixels / (float) metrics.heightPixels;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, so an UNSPECIFIED height of 0 gives a width of 0.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = (int) (height * screenRatio);

        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(width, heightMeasureSpec);
    }
}
