/*
 * A seek bar built on g that starts each instance with a range of 0 to 255 and a progress of 153.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.meizu.common.widget.g;

public class BrightnessSeekBar extends g {
    private final float maxValue = 500.0F;

    public BrightnessSeekBar(Context context) {
        this(context, null);
    }

    public BrightnessSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BrightnessSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    /**
     * Runs from the three-argument constructor, which the other two reach. A progress of 153 out
     * of 255 puts the thumb at 60 percent.
     */
    private void initDefaults() {
        setMax(255);
        setProgress(153);
    }
}
