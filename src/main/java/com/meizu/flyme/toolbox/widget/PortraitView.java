/*
 * Draws a roll-angle gauge: a dashed grid, a ring of tick marks, a centre ring, two mirrored
 * wedges and a pointer line turned by the current angle, and a label with the degree value, all
 * rotated by that angle. The constructor builds every paint, the pointer path and centerY.
 * onSizeChanged and onMeasure then set centerX, the grid spacing and both arc rectangles, which
 * onDraw reads. setAngle stores the angle, refreshes angleText and calls invalidate, so each new
 * reading leads to a fresh onDraw pass.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;

import com.meizu.flyme.toolbox.R;

import app.device.DimensionUtils;

import app.display.DisplayUtils;

import java.text.DecimalFormat;

public class PortraitView extends View {
    /**
     * Prints whole degrees only, so 85.556 becomes "86°"; the sign is dropped by the caller.
     */
    private static final DecimalFormat degreeFormat = new DecimalFormat("##0°");
    private float gridSpacing;
    private Path gridPath;
    private Paint gridPaint;
    private float radius;
    private float centerX;
    private float centerY;
    private float dotRadius;
    private Paint tickPaint;
    private Paint dotPaint;
    private Path pointerPath;
    private Paint pointerPaint;
    private Paint arcFillPaint;
    private Paint arcStrokePaint;
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private Paint labelPaint;
    private Paint anglePaint;
    /**
     * Zero until the first setAngle call, which stamps the current time here.
     */
    private double startTimeMillis;
    private String label;
    private String angleText = degreeFormat.format(0);
    private float angle;
    private boolean canChangeColor = true;

    public PortraitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void drawSweepArcs(Canvas canvas) {
        // The fill colour is picked on every draw, so a change made through setCanChangeColor
        // shows on the next redraw without its own invalidate.
        arcFillPaint.setColor(this.canChangeColor ? 1682884406 : 1691564586);

        if (!(Math.abs(angle) > 0)) {
            return;
        }
        /*
         * drawArc方法the start angle is 0 degrees at the 3 o'clock position, positive angles are swept clockwise.
         */
        if (angle > 0) {
            canvas.drawArc(this.outerRect, 0, angle, true, this.arcFillPaint);
            canvas.drawArc(this.outerRect, 180, this.angle, true, this.arcFillPaint);
            // The inner rectangle is inset 5 px, so the 10 px stroke, centred on its edge, reaches
            // out to the wedge's outer radius.
            canvas.drawArc(this.innerRect, 0, angle, false, this.arcStrokePaint);
            canvas.drawArc(this.innerRect, 180, angle, false, this.arcStrokePaint);
        } else {
            canvas.drawArc(this.outerRect, 180 - Math.abs(angle), Math.abs(angle), true, this.arcFillPaint);
            canvas.drawArc(this.outerRect, 360 - Math.abs(angle), Math.abs(angle), true, this.arcFillPaint);
            canvas.drawArc(this.innerRect, 180 - Math.abs(angle), Math.abs(angle), false, this.arcStrokePaint);
            canvas.drawArc(this.innerRect, 360 - Math.abs(angle), Math.abs(angle), false, this.arcStrokePaint);
        }
    }

    private void drawCenterDot(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
    }

    private void drawPointer(Canvas canvas) {
        // This holds for every value except NaN, so only a NaN angle skips the pointer.
        if (!(Math.abs(angle) >= 0)) {
            return;
        }
        canvas.save();
        canvas.translate(centerX, centerY);
        if (angle > 0) {
            canvas.save();
            canvas.rotate(angle);
            canvas.drawPath(pointerPath, pointerPaint);
            canvas.restore();
        } else {
            canvas.save();
            // The pointer path runs from -radius to +radius, so a 180-|angle| turn draws the same
            // line as -|angle|. For example, -30 and 150 coincide. An angle of 0 also takes this
            // branch.
            canvas.rotate(180 - Math.abs(angle));
            canvas.drawPath(pointerPath, pointerPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    private void drawGrid(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        // Draws five vertical lines, splitting the width into six columns.
        for (int i = 1; i < 6; i++) {
            float x = i * gridSpacing;
            gridPath.reset();
            gridPath.moveTo(x, 0);
            gridPath.lineTo(x, height);
            canvas.drawPath(gridPath, gridPaint);
        }
        // Draws one horizontal line per full spacing that fits in the height. For example, a width
        // of 1080 gives 180, and a height of 2000 gives 11 lines at 180 through 1980.
        for (int i = 1; i <= height / gridSpacing; i++) {
            float y = i * gridSpacing;
            gridPath.reset();
            gridPath.moveTo(0, y);
            gridPath.lineTo(width, y);
            canvas.drawPath(gridPath, gridPaint);
        }
    }

    private void drawTicks(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // Places 120 ticks 3 degrees apart, so they cover the full circle.
        for (int i = 0; i < 120; i++) {
            canvas.save();
            canvas.rotate(i * 3, 0, 0);
            float padding;
            float tickLength;
            // Every tenth tick, one per 30 degrees, starts from a raw length of 60 px minus a 7 dp
            // padding. The rest start from 30 px minus 2 dp.
            if (i % 10 == 0) {
                padding = DimensionUtils.converter.toPx(getContext(), 7);
                tickLength = 60;
            } else {
                padding = DimensionUtils.converter.toPx(getContext(), 2);
                tickLength = 30;
            }
            tickLength = tickLength - padding;
            // Each tick ends at the radius and reaches inward along the rotated x axis.
            canvas.drawLine(radius - tickLength, 0, radius, 0, tickPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    private void updateCenterY() {
        // Uses the window height, not the view height. For example, a window 2400 px tall gives
        // centerY 1032.
        this.centerY = DisplayUtils.getWindowSize(getContext()).getHeight() * 0.43f;
    }

    private void updateArcRects() {
        outerRect.left = centerX - radius;
        outerRect.top = centerY - radius;
        outerRect.right = centerX + radius;
        outerRect.bottom = centerY + radius;
        // The inner rectangle is 5 px smaller on every side than the outer one, which bounds a
        // circle of the gauge radius.
        innerRect.left = outerRect.left + 5.0f;
        innerRect.top = outerRect.top + 5.0f;
        innerRect.right = outerRect.right - 5.0f;
        innerRect.bottom = outerRect.bottom - 5.0f;
    }

    public void setAngle(float angle) {
        // The angle is taken only once at least one millisecond has passed since the first call.
        // An earlier call still reformats the text and redraws with the previous angle.
        if (startTimeMillis == 0) {
            startTimeMillis = System.currentTimeMillis();
        }
        if ((System.currentTimeMillis() - startTimeMillis) > 0) {
            // Multiplies by 180 and divides by 180, so the value passes through unchanged apart
            // from float rounding.
            this.angle = (float) ((angle / Math.abs(180f)) * 180.0);
            if (this.angle > 0) {
                if (this.angle > 80) {
                    // Past 80 degrees the value is pushed toward 90 by up to one degree. For
                    // example, 85 gives (89-85)/9≈0.444 and becomes 85.556, while 89 becomes 90.
                    // Results are capped at 90.
                    float value = (89 - this.angle) / (89 - 80);
                    this.angle = this.angle + (1 - value) * 1;
                    this.angle = Math.min(90, this.angle);
                }
            } else {
                if (this.angle < -80) {
                    // This mirrors the positive case, so -85 becomes -85.556, and results are
                    // capped at -90.
                    float value = (89 + this.angle) / (89 - 80);
                    this.angle = this.angle - (1 - value) * 1;
                    this.angle = Math.max(-90, this.angle);
                }
            }
        }
        this.angleText = degreeFormat.format(Math.abs(this.angle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order sets the stacking: the grid is drawn first, then ticks, dot, wedges and
        // pointer, so later layers paint over earlier ones.
        drawGrid(canvas);
        drawTicks(canvas);
        drawCenterDot(canvas);
        drawSweepArcs(canvas);
        drawPointer(canvas);
        // Halving and then doubling cancel, so this equals -ascent, the height from the baseline
        // to the top of the text.
        float labelDy = (labelPaint.descent() - labelPaint.ascent()) / 2 * 2 - labelPaint.descent();
        float labelDx = labelPaint.measureText(label);
        float angleDx = anglePaint.measureText(angleText);
        float angleDy = (anglePaint.descent() - anglePaint.ascent()) / 2 * 2 - anglePaint.descent();
        DimensionUtils.Converter converter = DimensionUtils.converter;
        // Adds 14 dp to the angle text's height. Half of the result sets how far the rotation
        // pivot sits above the label baseline.
        angleDy = angleDy + converter.toPx(getContext(), 14);
        canvas.save();
        // Only the vertical offsets differ between the branches. The else branch lifts the pivot
        // and the degree text by 148 dp and the label by 150 dp.
        if (DisplayUtils.isMzWindowMode(getResources().getConfiguration())) {
            // Both strings are rotated by the gauge angle about a point at mid-width. The label
            // baseline sits 71 dp above the bottom, and the degree text sits its own height above
            // a point 85 dp from the bottom.
            canvas.rotate(angle, getWidth() / 2, getHeight() - converter.toPx(getContext(), 71) - angleDy / 2);
            canvas.drawText(label, getWidth() / 2 - labelDx / 2, getHeight() - converter.toPx(getContext(), 71), labelPaint);
            canvas.drawText(angleText, getWidth() / 2 - angleDx / 2, getHeight() - converter.toPx(getContext(), 85) - labelDy, anglePaint);
        } else {
            canvas.rotate(angle, getWidth() / 2, getHeight() - converter.toPx(getContext(), 71) - angleDy / 2 - converter.toPx(getContext(), 148));
            canvas.drawText(label, getWidth() / 2 - labelDx / 2, getHeight() - converter.toPx(getContext(), 71) - converter.toPx(getContext(), 150), labelPaint);
            canvas.drawText(angleText, getWidth() / 2 - angleDx / 2, getHeight() - converter.toPx(getContext(), 85) - labelDy - converter.toPx(getContext(), 148), anglePaint);
        }
        canvas.restore();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
            String des = getResources().getString(R.string.level_hanging_mode);
            // On hover entry the spoken description joins the mode string, a comma, the label and
            // the current degree text.
            setContentDescription(des + "," + label + angleText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division truncates, so a width of 1081 gives centerX 540. centerY is left to
        // onSizeChanged and the constructor.
        centerX = getWidth() / 2;
        gridSpacing = getWidth() / 6;
        updateArcRects();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = getWidth() / 2;
        // Only this path updates centerY after construction. The arc rectangles are rebuilt after
        // it so they follow the new centre.
        updateCenterY();
        gridSpacing = getWidth() / 6;
        updateArcRects();
    }

    public void setCanChangeColor(boolean canChangeColor) {
        this.canChangeColor = canChangeColor;
    }

    public PortraitView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The radius is fixed at 137 dp. It sets the tick ring, the arc bounds and the pointer
        // length built below.
        radius = DimensionUtils.converter.toPx(context, 137);
        dotRadius = DimensionUtils.converter.toPx(context, 18);
        tickPaint = new Paint();
        tickPaint.setColor(-1118482);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(DimensionUtils.converter.toPx(context, 1.5f));
        tickPaint.setAntiAlias(true);
        dotPaint = new Paint();
        dotPaint.setColor(1944841205);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(4);
        dotPaint.setAntiAlias(true);
        pointerPaint = new Paint();
        pointerPaint.setColor(-4580838);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeWidth(DimensionUtils.converter.toPx(context, 2));
        arcFillPaint = new Paint();
        arcFillPaint.setAntiAlias(true);
        arcFillPaint.setStyle(Paint.Style.FILL);
        arcStrokePaint = new Paint();
        arcStrokePaint.setColor(-4580838);
        arcStrokePaint.setAntiAlias(true);
        arcStrokePaint.setStyle(Paint.Style.STROKE);
        arcStrokePaint.setStrokeWidth(10);
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(-855638017);
        labelPaint.setTextSize(DimensionUtils.converter.toSp(context, 14));
        labelPaint.setStyle(Paint.Style.FILL);
        label = getResources().getString(R.string.roll_text);
        anglePaint = new Paint();
        anglePaint.setAntiAlias(true);
        anglePaint.setColor(-4580838);
        anglePaint.setTextSize(DimensionUtils.converter.toSp(context, 34));
        anglePaint.setTypeface(Typeface.create("FlymeNumber-medium", Typeface.NORMAL));
        updateCenterY();

        pointerPath = new Path();
        // The path retraces through the origin to -radius, so the stroke draws one full-diameter
        // line through the centre.
        pointerPath.moveTo(0, 0);
        pointerPath.lineTo(radius, 0);
        pointerPath.lineTo(0, 0);
        pointerPath.lineTo(-radius, 0);
        pointerPath.close();

        gridPaint = new Paint();
        gridPaint.setColor(1088018905);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(DimensionUtils.converter.toPx(context, 0.75f));
        // Dashes are 13 px on and 13 px off.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{13, 13, 13, 13}, 0));
        gridPath = new Path();
    }
}
