/*
 * Draws a sound-level gauge made of a thick background arc, an optional arc between a minimum and
 * a maximum reading, a needle, the reading as whole-number text with a dB unit, and tick marks.
 * Readings map to angles at 2.25° per dB from a 135° start, so 0 dB points lower left and 120 dB
 * reaches 405°, which is lower right. onSizeChanged computes the center, the arc bounds and both
 * gradients that onDraw needs, so drawing relies on a size pass having run first. setCurrentDB
 * redraws at once, while the min and max setters only store values.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.meizu.flyme.toolbox.R;

import app.device.DeviceUtils;

import app.display.DisplayUtils;

public class DecibelView extends View {
    private final Context context;
    private float currentDb;

    private float centerX, centerY;
    private float ringRadius;
    private float strokeWidth;
    private float innerRadius;
    private float outerRadius;
    private float minorTickLength;
    private float majorTickLength;

    private Paint valuePaint;
    private Paint unitPaint;
    private Paint arcPaint;
    private Paint needlePaint;
    private Paint tickPaint;

    private Paint rangeArcPaint;

    private SweepGradient sweepGradient;
    private SweepGradient rangeGradient;

    private RectF arcBounds = new RectF();
    private Matrix gradientMatrix = new Matrix();
    private Matrix rangeMatrix = new Matrix();

    /**
     * Both stay null until set, and the range arc appears only once both have a value.
     */
    private Integer minValue = null;
    private Integer maxValue = null;

    private int[] primaryColors = { 0x17FFFFFF, 0x17FFFFFF, 0x17FFFFFF };
    private int[] rangeColors = { 0xFFBA1A1A, 0xFFBA1A1A };

    public DecibelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecibelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints(context);
    }

    /**
     * 绘制底色圆弧和内圆
     */
    private void drawBaseArc(Canvas canvas) {
        // The 267° sweep from 136.5° ends at 403.5°, leaving 1.5° at each end of the 135° to 405°
        // reading span. The inner circle shares needlePaint at 3 dp.
        sweepGradient.setLocalMatrix(gradientMatrix);
        arcPaint.setShader(sweepGradient);
        canvas.drawArc(arcBounds, 136.5f, 267, false, arcPaint);

        needlePaint.setStrokeWidth(dpToPx(3));
        canvas.drawCircle(centerX, centerY, innerRadius, needlePaint);
    }

    /**
     * 绘制读数刻度线和当前值文本
     */
    private void drawValueText(Canvas canvas) {
        // 绘制读数刻度线
        needlePaint.setStrokeWidth(dpToPx(2));
        // The needle width is reset to 2 dp because drawBaseArc left the shared paint at 3 dp.
        canvas.save();
        canvas.translate(centerX, centerY);
        // 绘制表针
        canvas.save();
        // For example, 60 dB gives 60 × 2.25 + 135 = 270°, straight up; readings below 0 or above
        // 120 rotate past the arc ends.
        canvas.rotate(currentDb * 2.25f + 135); // 2.25度/dB
        canvas.drawLine(innerRadius, 0, outerRadius, 0, needlePaint);
        canvas.restore();

        canvas.restore();
        // 绘制当前值
        float valueHeight = valuePaint.descent() - valuePaint.ascent();
        // valueHeight / 2 * 2 - descent reduces to -ascent.
        float valueBaseline = valueHeight / 2 * 2 - valuePaint.descent();

        // The cast truncates, so 59.9 is shown as 59. The unit text starts 2 px to the right of
        // the number's right edge, and both are shifted by a mix of raw pixels and dp.
        float valueWidth = valuePaint.measureText((int)currentDb+"");
        canvas.drawText((int)currentDb+"", centerX - valueWidth / 2 - 20 - dpToPx(25),
                centerY + valueBaseline / 2 - 20 + dpToPx(186), valuePaint);
        canvas.drawText("dB", centerX + valueWidth / 2 - 18 - dpToPx(25),
                centerY + valueBaseline / 2 - 20 + dpToPx(186), unitPaint);
        // Set on every draw, so it always follows the latest reading.
        setContentDescription((int)currentDb+" dB");

    }

    /**
     * 绘制最小值到最大值的范围弧线
     */
    private void drawRangeArc(Canvas canvas) {
        if (minValue == null || maxValue == null) return;
        // The sweep equals (max - min) × 2.25; with min 30 and max 80, the arc starts at 202.5°
        // and sweeps 112.5°.
        float startAngle  = 135 + minValue * 2.25f;
        float sweep = (135 + maxValue * 2.25f) - startAngle;
        // The range gradient is rotated by 360 - startAngle, which is 157.5° for a 202.5° start.
        rangeMatrix.setRotate(360 - startAngle);
        rangeGradient.setLocalMatrix(rangeMatrix);
        rangeArcPaint.setShader(rangeGradient);
        canvas.drawArc(arcBounds, startAngle, sweep, false, rangeArcPaint);
    }

    /**
     * 绘制刻度线
     */
    private void drawTicks(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // 91 steps of 3° run from 135° to 405°. The strict bounds drop both end steps, leaving 89
        // ticks. Every 15th step is major, 45° or 20 dB apart, so major ticks mark 20, 40, 60, 80
        // and 100 dB.
        for (int i = 0; i <= 90; i++) {
            float angle  = 135 + i * 3;
            if (136.5f <angle && angle < 403.5f) {
                canvas.save();
                canvas.rotate(angle);
                boolean isMajor = i % 15 == 0;
                float tickLength = isMajor ? majorTickLength : minorTickLength;
                canvas.drawLine(outerRadius - tickLength, 0, outerRadius, 0, tickPaint);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    public float dpToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public float spToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }


    private void initPaints(Context context) {
        context.getResources();
        // The needle spans from innerRadius to outerRadius, and ticks run inward from outerRadius.
        ringRadius = dpToPx(137);
        strokeWidth = dpToPx(46);
        innerRadius = dpToPx(74.5f);
        outerRadius = dpToPx(123);
        minorTickLength = dpToPx(8);
        majorTickLength = dpToPx(18);

        valuePaint = new Paint();
        // A device-model check chooses a reading size of 48 sp or 50 sp.
        if (DeviceUtils.isModelM2531()) {
            valuePaint.setTextSize(spToPx(48));
        }else {
            valuePaint.setTextSize(spToPx(50));
        }
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(getResources().getColor(R.color.toolbox_setting_item_text));
        Typeface typeface = Typeface.create("FlymeNumber", Typeface.NORMAL);
        valuePaint.setTypeface(typeface);

        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setColor(getResources().getColor(R.color.toolbox_setting_item_text));
        unitPaint.setTextSize(spToPx(48));

        // 绘制扇形
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);

        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.SQUARE);
        needlePaint.setStrokeWidth(dpToPx(3));
        needlePaint.setColor(0xFFFFFFFF);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.SQUARE);
        // The tick width is 2 raw pixels, not dp, unlike the other strokes.
        tickPaint.setStrokeWidth(2);
        tickPaint.setColor(0x80FFFFFF);

        rangeArcPaint = new Paint();
        rangeArcPaint.setAntiAlias(true);
        rangeArcPaint.setStyle(Paint.Style.STROKE);
        rangeArcPaint.setStrokeWidth(strokeWidth);

    }

    // 更新当前值并重绘
    public void setCurrentDB(float value) {
        // invalidate must be called on the UI thread.
        currentDb = value;
        invalidate();
    }

    /**
     * Paint order sets overlap: the range arc covers the base arc, and the ticks are painted last,
     * over everything else.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBaseArc(canvas);
        drawRangeArc(canvas);
        drawValueText(canvas);
        drawTicks(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getWidth() / 2 is integer division, so an odd width loses half a pixel.
        centerX = getWidth() / 2;
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        if(wm != null){
            // centerY comes from the display height, not the view height, and lies ringRadius plus
            // 0.234375 of that height down; 2400 px gives 562.5 px plus ringRadius. In window
            // mode, two device models shift it up by fixed pixel amounts.
            centerY = ringRadius + wm.getDefaultDisplay().getHeight() * 0.234375f;
            if (null != context && DisplayUtils.isMzWindowMode(context.getResources().getConfiguration())){
                if(DeviceUtils.isModelM2531()){
                    centerY -= 80;
                }else if(DeviceUtils.isModelM2582()){
                    centerY -= 30;
                }
            }
        }else {
            centerY = ringRadius + dpToPx(149);
        }

        // The radius is ringRadius minus half the stroke, so the 46 dp stroke's outer edge lands
        // on ringRadius; the centerline is at 114 dp and the stroke covers 91 dp to 137 dp.
        arcBounds.left = centerX - (ringRadius - strokeWidth / 2);
        arcBounds.right = centerX + (ringRadius - strokeWidth / 2);
        arcBounds.top = centerY - (ringRadius - strokeWidth / 2);
        arcBounds.bottom = centerY + (ringRadius - strokeWidth / 2);

        // The gradients are rebuilt here because they are centered on the current center;
        // drawBaseArc applies the 90° gradientMatrix turn.
        sweepGradient = new SweepGradient(centerX, centerY, primaryColors, null);
        rangeGradient = new SweepGradient(centerX, centerY, rangeColors, null);
        gradientMatrix.setRotate(90, centerX, centerY);
    }

    /**
     * Neither setter triggers a redraw, so a new range appears only on the next invalidate, such
     * as the next setCurrentDB.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
}
