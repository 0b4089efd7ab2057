/*
 * Draws a 270-degree ring gauge for a heart rate on a fixed scale from 40 to 120. Each draw paints
 * an outer band for the range from 60 to 100, then a full inner track, then a progress arc in
 * front of it. Colors and the inner stroke width come from XML attributes with defaults, and the
 * outer band width, margin and color come from resources. setProgress clamps the value and
 * requests a redraw from any thread.
 */
package com.meizu.flyme.toolbox.heart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.styleable.StyleableIds;

import com.meizu.flyme.toolbox.R;

public class RoundProgressBar extends View {

    private Paint paint;

    private int cricleColor;
    private int cricleProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;
    private int max;
    private int progress;
    private boolean shouldAnimate;
    private int styleMode;

    /**
     * The drawn scale: rates are mapped from minValue to maxValue, while the lower and upper marks
     * set the ends of the outer band. The max field is not used in this mapping.
     */
    int minValue = 40;
    int maxValue = 120;
    int lowerMark = 60;
    int upperMark = 100;

    /**
     * Android measures angles clockwise from 3 o'clock, so the arcs start at 12 o'clock and sweep
     * three quarters of the circle.
     */
    int startAngle = 270;
    int sweepAngle = 270;
    int outerRoundWidth = 0;
    int roundMargin = 0;
    int outerCircleColor;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        // Starting at minValue means the progress arc is empty until the first setProgress call.
        progress = minValue;

        // Any attribute missing from XML falls back to the default given here, such as a red track
        // and a green progress arc.
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.ROUND_PROGRESS_BAR);
        cricleColor = attributes.getColor(R.styleable.RoundProgressBar_roundProgressCircleColor, 0xFFFF0000);
        cricleProgressColor = attributes.getColor(R.styleable.RoundProgressBar_roundProgressCircleProgressColor, 0xFF00FF00);
        textColor = attributes.getColor(R.styleable.RoundProgressBar_roundProgressTextColor, 0xFF00FF00);
        textSize = attributes.getDimension(R.styleable.RoundProgressBar_roundProgressTextSize, 15);
        roundWidth = attributes.getDimension(R.styleable.RoundProgressBar_roundProgressRoundWidth, 5);
        max = attributes.getInteger(R.styleable.RoundProgressBar_roundProgressMax, 100);
        shouldAnimate = attributes.getBoolean(R.styleable.RoundProgressBar_roundProgressAnimate, true);
        styleMode = attributes.getInt(R.styleable.RoundProgressBar_roundProgressStyleMode, 0);
        attributes.recycle();

        outerRoundWidth = getResources().getDimensionPixelOffset(R.dimen.heart_result_circle_out_circle_width);
        roundMargin = getResources().getDimensionPixelOffset(R.dimen.heart_result_circle_margin);
        outerCircleColor = getResources().getColor(R.color.heart_result_out_circle_color);
    }

    public int getCricleColor() {
        return cricleColor;
    }

    public int getCricleProgressColor() {
        return cricleProgressColor;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centre = getWidth() / 2;
        // For a 400 px wide view with an outer band of 10, a margin of 8 and a round width of 5:
        // centre is 200, radius is 195 and roundRadius is (int) 179.5, which is 179. Both rings
        // are centered on the width, so the view is assumed to be square.
        int radius = (int) (centre - outerRoundWidth / 2);
        int roundRadius = (int) (centre - outerRoundWidth - roundMargin - roundWidth / 2);
        /**
         * 画最外层的大圆环
         */

        paint.setColor(cricleColor); // 设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setAntiAlias(true); // 消除锯齿

        RectF outerOval = new RectF();
        RectF innerOval = new RectF();
        outerOval.set(centre - radius, centre - radius, centre + radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

        innerOval.set(centre - roundRadius, centre - roundRadius, centre + roundRadius, centre + roundRadius);


        // Integer division truncates: ab = 20*270/80 = 67 and bc = 60*270/80 = 202, so the band
        // runs from 337 degrees with a sweep of 135.
        int ab = (lowerMark - minValue) * sweepAngle / (maxValue - minValue);
        int bc = (upperMark - minValue) * sweepAngle / (maxValue - minValue);
        int bandStart = startAngle + ab;
        int bandEnd = startAngle + bc;
        paint.setStrokeWidth(outerRoundWidth); // 设置圆环的宽度
        paint.setColor(outerCircleColor);
        canvas.drawArc(outerOval, bandStart, bandEnd - bandStart, false, paint);

        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setColor(cricleColor); // 设置圆环的颜色
        // The full inner track is drawn before the progress arc, so the progress arc is painted on
        // top of it.
        canvas.drawArc(innerOval, startAngle, sweepAngle, false, paint);

        paint.setColor(cricleProgressColor); // 设置进度的颜色
        // For example, progress 72 gives 32*270/80 = 108 degrees, and 120 gives the full 270.
        // Values 0..39 pass setProgress and are drawn as an empty arc here.
        int toAngle = Math.max(0, (progress - minValue) * sweepAngle / (maxValue - minValue));
        canvas.drawArc(innerOval, startAngle, toAngle, false, paint); // 根据进度画圆弧

        Log.e("log", "" + centre);
    }


    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
    }

    /**
     * Only negative values are rejected; the value is stored but does not change the drawn scale.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * Negative values throw an exception, and values above 120 are cut to 120. postInvalidate lets
     * this be called from a non-UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > maxValue) {
            progress = maxValue;
        }
        this.progress = progress;
        postInvalidate();
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
