/*
 * Draws a spirit-level display: a translucent bubble circle shifted away from a fixed ring by two
 * tilt angles, dashed and solid crosses, and both angles as degree labels. updateAngles folds each
 * angle into ±90°, scales the pair into a pixel offset clamped to a disc, formats the labels and
 * invalidates; onDraw renders from those fields. onMeasure sets centerX, the dash pattern and the
 * text paints, and onDraw skips everything until centerX is positive, so the paints exist before
 * they are read. centerY comes from the window height rather than the view height.
 */
package com.meizu.flyme.toolbox.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;

import com.meizu.flyme.toolbox.R;

import app.display.DisplayUtils;

import java.text.DecimalFormat;

public class LevelView extends View {
    /**
     * Whole degrees with a literal degree sign; a rounded zero formats as "0°", the string isLevel
     * compares against.
     */
    private static final DecimalFormat DEGREE_FORMAT = new DecimalFormat("##0°");

    int fillColor = 0xE0D43132;
    int ringColor = Color.WHITE;

    private String upDownText;
    private String leftRightText;
    /**
     * Set only on the first updateAngles call and never advanced after that.
     */
    private double lastUpdateTime;
    private float offsetY;
    private float offsetX;
    /**
     * Both are converted from dp to pixels: the bubble radius is 120 dp and the bubble can move at
     * most 91 dp from center.
     */
    private int circleRadius;
    private int maxOffset;
    private Paint ringPaint;
    private Paint fillPaint;
    private Paint crossPaint;
    private Path circlePath;
    private Path offsetCirclePath;
    private Path linePath;
    private Paint dashPaint;
    private DashPathEffect dashEffect;
    private Paint textPaint;
    private Paint smallTextPaint;
    /**
     * Scales how far right of center the second label pair sits; at 1 it sits at three quarters of
     * the width.
     */
    private float rollTranslationX = 1.0f;
    /**
     * 是否已经收到第一次视图角度数据
     */
    private boolean dataReady = false;
    private String pitchText = "";
    private String rollText = "";
    private int centerX;
    private int centerY;
    /**
     * True when both rounded angles show 0°; onDraw then paints the ring red.
     */
    public boolean isLevel = false;

    public LevelView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        ringPaint = new Paint();
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(dipToPx(3));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        crossPaint = new Paint();
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(dipToPx(3));

        dashPaint = new Paint();
        dashPaint.setColor(0x33FFFFFF);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(2);

        circlePath = new Path();
        offsetCirclePath = new Path();
        linePath = new Path();
        //设置大小
        float density = getResources().getDisplayMetrics().density;
        // At density 3, maxOffset is 273 px and circleRadius is 360 px.
        maxOffset = (int) (91f * density);
        circleRadius = (int) (density * 120f);

        updateCenter();
    }

    private void updateCenter() {
        // 41% of the window height, regardless of the view's own size.
        centerY = (int) (DisplayUtils.getWindowSize(getContext()).getHeight() * 0.41f);
    }

    /**
     * Called from every onMeasure, so the strings and paints are rebuilt on each measure pass.
     */
    private void initTextPaints() {
        leftRightText = getResources().getString(R.string.leftright_text);
        upDownText = getResources().getString(R.string.updown_text);

        textPaint = new Paint();
        textPaint.setTextSize(spToPx(34));
        textPaint.setColor(0xFFBA1A1A);
        textPaint.setAntiAlias(true);
        Typeface fontTypeface = Typeface.create("FlymeNumber-medium", Typeface.NORMAL);
        textPaint.setTypeface(fontTypeface);

        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setColor(0xCCFFFFFF);
        smallTextPaint.setTextSize(spToPx(14));
        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setTypeface(fontTypeface);
    }

    public float dipToPx(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public float spToPx(float spValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, metrics);
    }

    /**
     * x also feeds rollText and y feeds pitchText. Because lastUpdateTime is fixed at the first
     * call, that call usually sees a zero delta and only sets dataReady and invalidates; later
     * calls update the bubble offset.
     */
    public void updateAngles(float x, float y) {
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
        }
        double deltaTime = System.currentTimeMillis() - lastUpdateTime;
        if (deltaTime > 0) {
            // Angles past ±90° are folded back: 120 becomes 60, -150 becomes -30, and exactly 90
            // stays 90.
            if (Math.abs(x) >= 90f) {
                x = x > 0 ? 180f - x : -180f - x;
            }
            if (Math.abs(y) >= 90f) {
                y = y > 0 ? 180f - y : -180f - y;
            }

            double xRatio = x / 90f;
            double yRatio = y / 90f;

            // The ratio vector is pulled onto the unit circle when its length exceeds 1. For x = y
            // = 90 the ratios are 1 and 1 with length about 1.414, so each becomes about 0.707 and
            // the bubble moves about 64 dp on each axis instead of 91.
            double powSum = Math.sqrt(xRatio * xRatio + yRatio * yRatio);
            if (powSum > 1) {
                xRatio /= powSum;
                yRatio /= powSum;
            }
            // The first angle moves the bubble vertically, the second horizontally
            this.offsetY = (float) (xRatio * maxOffset);
            this.offsetX = (float) (yRatio * maxOffset);

            // Math.round sends -0.5 to 0 but -0.6 to -1, so only angles in [-0.5, 0.5) count as
            // level.
            pitchText = DEGREE_FORMAT.format(Math.round(y));
            rollText = DEGREE_FORMAT.format(Math.round(x));
            isLevel = pitchText.equals("0°") && rollText.equals("0°");
        }
        if (!dataReady) {
            dataReady = true;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // centerX stays 0 until the first measure, and the text paints and dash effect do not
        // exist yet either.
        if (centerX <= 0) {
            return;
        }
        offsetCirclePath.reset();
        offsetCirclePath.addCircle(centerX + offsetX, centerY + offsetY, circleRadius,
                Path.Direction.CW);
        fillPaint.setColor(0x26FFFFFF);

        canvas.drawPath(offsetCirclePath, fillPaint);

        circlePath.reset();
        circlePath.addCircle(centerX, centerY, circleRadius, Path.Direction.CW);
        // 显示大气泡
        if (isLevel) {
            ringPaint.setColor(0xFFBA1A1A);
        } else {
            ringPaint.setColor(ringColor);
        }

        canvas.drawPath(circlePath, ringPaint);

        // 内部小的十字虚线
        linePath.reset();
        // The dashed cross follows the bubble and stops 2 dp short of its edge.
        dashPaint.setPathEffect(dashEffect);
        linePath.moveTo(centerX + offsetX - circleRadius + dipToPx(2),
                centerY + offsetY);
        linePath.lineTo(centerX + offsetX + circleRadius - dipToPx(2),
                centerY + offsetY);
        canvas.drawPath(linePath, dashPaint);

        linePath.reset();
        linePath.moveTo(centerX + offsetX, centerY + offsetY - circleRadius + dipToPx(2));
        linePath.lineTo(centerX + offsetX, centerY + offsetY + circleRadius - dipToPx(2));
        canvas.drawPath(linePath, dashPaint);

        // 中间大的十字
        crossPaint.setPathEffect(null);

        // In raw pixels, unlike the dp insets; each arm reaches 60 px minus 5 dp from center.
        final int CROSS_SIZE = 60;

        linePath.reset();
        linePath.moveTo(centerX - CROSS_SIZE + dipToPx(5), centerY);
        linePath.lineTo(centerX + CROSS_SIZE - dipToPx(5), centerY);
        canvas.drawPath(linePath, crossPaint);

        crossPaint.setPathEffect(null);
        linePath.reset();
        linePath.moveTo(centerX, centerY - CROSS_SIZE + dipToPx(5));
        linePath.lineTo(centerX, centerY + CROSS_SIZE - dipToPx(5));
        canvas.drawPath(linePath, crossPaint);

        // Works out to -ascent, the text height above the baseline: with ascent -30 and descent 8,
        // (38 / 2) * 2 - 8 = 30.
        float descent = smallTextPaint.descent() - smallTextPaint.ascent();
        descent = (descent / 2f) * 2 - smallTextPaint.descent();

        float leftRightWidth = smallTextPaint.measureText(leftRightText);
        float updownWidth = smallTextPaint.measureText(upDownText);

        float pitchTextWidth = textPaint.measureText(pitchText);
        float rollTextWidth = textPaint.measureText(rollText);

        // With rollTranslationX at 1 and a width of 1080, centerX is 540 and this is 540 + 270 =
        // 810, mirroring the first labels at 270.
        int rollTextCenterX = centerX + (int) (((centerX / 2) * rollTranslationX));
        // In window mode the labels sit closer to the bottom edge
        if (DisplayUtils.isMzWindowMode(getResources().getConfiguration())) {
            canvas.drawText(rollText, centerX / 2 - rollTextWidth / 2f,
                    getHeight() - dipToPx(85) - descent,
                    textPaint);
            canvas.drawText(upDownText, centerX / 2 - updownWidth / 2f,
                    getHeight() - dipToPx(71),
                    smallTextPaint);

            canvas.drawText(pitchText, rollTextCenterX - pitchTextWidth / 2f,
                    getHeight() - dipToPx(85) - descent,
                    textPaint);
            canvas.drawText(leftRightText, rollTextCenterX - leftRightWidth / 2f,
                    getHeight() - dipToPx(71),
                    smallTextPaint);
        } else {
            // Outside window mode the same layout is raised by a further 148 dp for the numbers
            // and 150 dp for the captions.
            canvas.drawText(rollText, centerX / 2 - rollTextWidth / 2f,
                    getHeight() - dipToPx(85) - descent - dipToPx(148),
                    textPaint);
            canvas.drawText(upDownText, centerX / 2 - updownWidth / 2f,
                    getHeight() - dipToPx(71) - dipToPx(150),
                    smallTextPaint);

            canvas.drawText(pitchText, rollTextCenterX - pitchTextWidth / 2f,
                    getHeight() - dipToPx(85) - descent - dipToPx(148),
                    textPaint);
            canvas.drawText(leftRightText, rollTextCenterX - leftRightWidth / 2f,
                    getHeight() - dipToPx(71) - dipToPx(150),
                    smallTextPaint);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // On hover entry, the description is rebuilt from the current captions and angle texts.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
            String text = upDownText + rollText + "," + leftRightText + pitchText;
            setContentDescription(text);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Half the width from the measure spec, read before the final width is known.
        centerX = MeasureSpec.getSize(widthMeasureSpec) / 2;

        // Dash and gap lengths scale with the radius: a 360 px radius gives dashes of about 29.6
        // px and gaps of about 19.7 px.
        float singleLine = (circleRadius * 2 * 3f) / 73f;
        float pathLength = singleLine * 2f / 3f;
        dashEffect = new DashPathEffect(
                new float[]{singleLine, pathLength, singleLine, pathLength}, 0f);

        initTextPaints();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refreshes centerY from the current window size on every resize.
        updateCenter();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding clears dataReady, so the next updateAngles sets it again.
        if (visibility == GONE || visibility == INVISIBLE) {
            dataReady = false;
        }
    }

    /**
     * Read on the next draw; this setter does not invalidate.
     */
    public void setRollTranslationX(float rollTranslationX) {
        this.rollTranslationX = rollTranslationX;
    }
}
