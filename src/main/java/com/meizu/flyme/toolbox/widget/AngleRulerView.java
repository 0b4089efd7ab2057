/*
 * Draws an interactive protractor around a center near the left edge. It shows a dial of labeled
 * ticks sweeping 180 degrees clockwise from straight up, a filled ring at the center, and two arms
 * with grip knobs at startAngle and endAngle, with a shaded wedge between them. updateLayout
 * derives the layout values from the view height, and onDraw translates the canvas to centerPoint
 * so every draw helper works in center-relative coordinates. A touch grabs a knob, and the finger
 * position is turned into an angle against a point straight above the center, stored and
 * invalidated. Each redraw reports the gap between the two angles to the listener.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.device.AnalyticsTracker;

import app.display.DisplayUtils;

import app.styleable.StyleableIds;
import com.meizu.flyme.toolbox.R;

public class AngleRulerView extends View {
    private int viewHeight;
    private Context context;
    private OnAngleChangedListener listener;

    private Paint tickPaint;
    private Paint centerPaint;
    private Paint knobPaint;
    private Paint scaleTextPaint;
    private Paint textPaint;
    private Paint arcPaint;
    private Paint dotPaint;
    private Paint armPaint;
    private RectF arcBounds;

    private int outerRadius;
    private int dialRadius;
    private int cursorRadius;
    /**
     * With sweepAngle 180 this gives a step of 180 / 180 = 1 degree per tick in drawScale, so each
     * tick index equals its angle in degrees.
     */
    private int tickCount = 181;
    private int margin = 60;
    private int sweepAngle = 180;
    private int touchRadius = 20;
    /**
     * Distance from the center to each knob along its arm; updateLayout replaces it with three
     * fifths of dialRadius.
     */
    private int cursorOffset = 25;
    /**
     * Arm angles in degrees, measured clockwise from straight up as seen from the center; the
     * defaults give a reported angle of 90.
     */
    private float startAngle = 45.0f;
    private float endAngle = 135.0f;
    private Point referencePoint = new Point();
    private Point centerPoint = new Point();
    private Point touchPoint = new Point();
    private int activePointerId = -1;  //多点触控
    private int activeCursor = -1;     //onTouch 在滑一次 -1：点击无效 0：点击的start滑块 1：点击的end滑块
    private Point downPoint = new Point();

    private int titleColor;
    private int scaleTextColor;
    private int scaleTextSize;
    private int labelTextSize;
    private int labelColor;
    private int ringColor;
    private int viewWidth;
    /**
     * x of the dial center in view coordinates; touches left of it are ignored while dragging.
     */
    private int pivotX;

    /**
     * Adds 0.5 before truncating, so it rounds to the nearest pixel (10.6 px becomes 11), whereas
     * dipToPx below truncates.
     */
    private int floatDipToPx(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private float angleFromReference(Point point){
        return angleBetween(point, referencePoint);
    }//角度等于坐标转角度值

    // Angle in degrees between the two points as seen from the center point
    private float angleBetween(Point point1, Point point2) {
        // Uses the dot-product formula acos(a·b / (|a||b|)). For example, with center (80, 300), a
        // touch at (380, 300) and the reference at (80, -300), the dot product is 0, giving 90
        // degrees. The result lies in 0..180 and carries no side.
        float distanceA = (float)Math.sqrt((point1.x-centerPoint.x)*(point1.x-centerPoint.x) + (point1.y-centerPoint.y)*(point1.y-centerPoint.y));
        float distanceB = (float)Math.sqrt((point2.x-centerPoint.x)*(point2.x-centerPoint.x) + (point2.y-centerPoint.y)*(point2.y-centerPoint.y));
        float lengthProduct = distanceA * distanceB;
        // A point on the center has no direction, so -1 is returned instead of dividing by zero.
        if(lengthProduct == 0) {
            return -1;
        }
        float value = (point1.x-centerPoint.x) * (point2.x-centerPoint.x) + (point1.y-centerPoint.y) * (point2.y-centerPoint.y);
        double radian = Math.acos((double) (value / lengthProduct));
        float angle = (float) (radian * 180 / Math.PI);
        // A NaN from acos is reported as 0.
        return Float.isNaN(angle) ? 0.0f : angle;
    }
    // Check if the given point falls into the area of cursor
    private boolean isInCursor(Point point, float angle) {
        // The arm angle counts from straight up, so 90 is subtracted to reach the x-axis origin
        // that cos and sin use. At angle 0 this gives (center.x, center.y - cursorOffset),
        // matching where drawCursor paints the knob.
        int knobX = centerPoint.x + (int) (cursorOffset * Math.cos((angle - 90) * Math.PI / 180.0));
        int knobY = centerPoint.y + (int) (cursorOffset * Math.sin((angle - 90) * Math.PI / 180.0));
        // The square roots only yield absolute differences, so the hit area is a diamond: |dx| +
        // |dy| must be under cursorRadius + touchRadius, e.g. 30 + 20 = 50 px with the defaults at
        // density 1.
        double px = Math.sqrt((knobX - point.x) * (knobX - point.x));
        double py = Math.sqrt((knobY - point.y) * (knobY - point.y));
        if (px + py < cursorRadius + touchRadius) {
            return true;
        }
        return false;
    }

    // Performs a hit test to find the target cursor. 返回-1，0，1
    private int hitTestCursor(Point point) {
        // Quick reject for touches well left of the ring. When both knobs overlap, the start knob
        // wins because it is tested first.
        if (point.x < outerRadius - (cursorRadius + touchRadius)) {
            return -1;
        }
        if (isInCursor(point, this.startAngle)) {
            return 0;
        }
        if (isInCursor(point, this.endAngle)) {
            return 1;
        }
        return -1;
    }

    /**
     * Clears the drag so that the next ACTION_DOWN is accepted again.
     */
    private void resetTouch() {
        activePointerId = -1;
        activeCursor = -1;
        downPoint.set(0, 0);
        touchPoint.set(0, 0);
    }

    public static int dipToPx(int dip, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip, context.getResources().getDisplayMetrics());
    }
    //画轮盘上的刻度
    private void drawTicks(Canvas canvas){
        canvas.save();
        this.tickPaint.setStrokeWidth(2.0f);
        float tickRadius = dipToPx(44, getContext());
        // 80 steps of 4.5 degrees cover the full 360 degrees. The canvas is rotated before each
        // line, so the first tick sits at 4.5 degrees and the last at 360, each a 10 px line
        // ending 44 dp out along the rotated x axis.
        for (int i = 0; i < 80; i++) { //画80个短的
            canvas.rotate(4.5f);
            canvas.drawLine(tickRadius - 10.0f, 0.0f, tickRadius, 0.0f, this.tickPaint);
        }
        canvas.restore();
        // Filled after the ticks, so the ring paints over any part of them inside outerRadius.
        drawBackground(canvas);
    }

    private void drawBackground(Canvas canvas){
        canvas.drawCircle(0.0f, 0.0f, this.outerRadius, this.centerPaint);
    }

    private void drawAngleArcs(Canvas canvas){
        float arcStart = Math.min(this.startAngle, this.endAngle);
        float arcSweep = Math.abs(this.startAngle - this.endAngle);
        // drawArc counts from the positive x axis while these angles count from straight up, hence
        // the -90. For example, start 45 and end 135 give a wedge starting at -45 and sweeping 90.
        // arcBounds has radius viewHeight, so the wedge runs well past the dial.
        canvas.drawArc(this.arcBounds, arcStart+-90, arcSweep, true, this.arcPaint);
        canvas.save();
        // Each arm is drawn pointing up and then rotated into place; save and restore keep the two
        // rotations independent.
        canvas.rotate(this.startAngle, 0.0f, 0.0f);
        canvas.drawLine(0.0f, 0.0f, 0.0f, -this.viewHeight, this.armPaint);
        drawCursor(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(this.endAngle, 0.0f, 0.0f);
        canvas.drawLine(0.0f, 0.0f, 0.0f, -this.viewHeight, this.armPaint);
        drawCursor(canvas);
        canvas.restore();

        //更新角度值
        if (AngleRulerView.this.listener != null) {
            // Fires on every redraw, not only when an angle changes, and always reports the
            // absolute gap, so which arm lies further round does not affect the sign.
            AngleRulerView.this.listener.onAngleChanged(Math.abs(startAngle - endAngle));
        }
    }

    private void drawCursor(Canvas canvas){
        // tickPaint is borrowed for the grip lines. Only its width and color are put back, so the
        // STROKE style and round cap set here stay on it for later draws.
        float widthTemp=this.tickPaint.getStrokeWidth();
        int colorTemp = this.tickPaint.getColor(); //保存画笔原有的数据
        canvas.drawCircle(0.0f, -this.cursorOffset, this.cursorRadius, this.knobPaint);
        this.tickPaint.setStrokeWidth(DisplayUtils.dpToPx(2.0f, getContext()));
        this.tickPaint.setStyle(Paint.Style.STROKE);
        this.tickPaint.setStrokeCap(Paint.Cap.ROUND);
        this.tickPaint.setColor(0xff410001);
        // Three grip lines at x = -15, 0 and 15, each spanning 31 px centered on the knob.
        canvas.drawLine(-15.0f, (-this.cursorOffset + 13.5f + 2.0f), -15.0f, (-this.cursorOffset - 13.5f - 2.0f), this.tickPaint);
        canvas.drawLine(0.0f, (-this.cursorOffset + 13.5f + 2.0f), 0.0f, (-this.cursorOffset - 13.5f - 2.0f), this.tickPaint);
        canvas.drawLine(15.0f, (-this.cursorOffset + 13.5f + 2.0f), 15.0f, (-this.cursorOffset - 13.5f - 2.0f), this.tickPaint);

        this.tickPaint.setStrokeWidth(widthTemp);
        this.tickPaint.setColor(colorTemp);
    }

    //画表盘
    private void drawDial(Canvas canvas) {
        //在这里画很多的小刻度
        drawScale(canvas);
    }

    private void drawScale(Canvas canvas) {
        canvas.save();
        int dialEdgeY = -this.dialRadius;
        canvas.drawCircle(0.0f, 0.0f, dialEdgeY, this.tickPaint);
        float stepDegrees = (this.sweepAngle / ((this.tickCount - 1) * 1.0f));//算出来平均每步是多少度
        this.tickPaint.setStrokeWidth(2.0f);
        for (int i = 0; i < this.tickCount; i++) {
            canvas.save();
            // 0.0f, 0.0f 旋转的轴点
            canvas.rotate(i * stepDegrees, 0.0f, 0.0f);
            // Every 10th tick gets a 50 px line and its index as a label, every other 5th tick
            // just the 50 px line, and the rest a 35 px line. With the default 1-degree step, the
            // labels read 0, 10, ... 180.
            if (i % 5 == 0) {
                if (i % 10 == 0) {
                    canvas.drawLine(0.0f, dialEdgeY, 0.0f, (dialEdgeY + 50), this.tickPaint);
                    String text = String.valueOf(i);
                    Paint.FontMetricsInt fontMetrics = this.scaleTextPaint.getFontMetricsInt();
                    // Half the font height is added so the label sits below the end of its 50 px
                    // line, and the measured width is halved to center the label on the tick.
                    int fontBaselineOffset = ((fontMetrics.bottom - fontMetrics.top) / 2);
                    int labelBaselineY = ((dialEdgeY + 70) + fontBaselineOffset);
                    float textLength = measureTextWidth(this.scaleTextPaint, text);
                    canvas.drawText(text, -textLength / 2.0f, labelBaselineY, this.scaleTextPaint);
                } else {
                    canvas.drawLine(0.0f, dialEdgeY, 0.0f, dialEdgeY + 50, this.tickPaint);
                }
            } else {
                canvas.drawLine(0.0f, dialEdgeY, 0.0f, (dialEdgeY + 35), this.tickPaint);
            }
            canvas.restore();
        }
        canvas.restore();
    }

    private float measureTextWidth(Paint paint, String str) {
        if (TextUtils.isEmpty(str)) {
            return 0.0f;
        }
        return paint.measureText(str);
    }

    private boolean isBeforePivot(Point point) {
        // True when the touch is left of the center, where angleBetween would mirror it onto the
        // right half.
        return point.x < this.pivotX;
    }


    public AngleRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialize(context);
    }

    public AngleRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read before the paints are created because createPaints uses the colors
        // and text sizes read here.
        readAttributes(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        createPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.ANGLE_RULER_VIEW, defStyle, 0);
        titleColor = typedArray.getColor(R.styleable.AngleRulerView_angleTitleColor, 0xffffffff);
        scaleTextColor = typedArray.getColor(R.styleable.AngleRulerView_angleScaleTextColor, 0xffff4081);
        // Dimension defaults here are raw pixels, not dp.
        scaleTextSize = typedArray.getDimensionPixelSize(R.styleable.AngleRulerView_angleScaleTextSize, 48);
        labelTextSize = typedArray.getDimensionPixelSize(R.styleable.AngleRulerView_angleLabelTextSize, 60);
        labelColor = typedArray.getColor(R.styleable.AngleRulerView_angleLabelColor, 0xffffffff);
        ringColor = typedArray.getColor(R.styleable.AngleRulerView_angleRingColor, 0x97ff0000);
        outerRadius = typedArray.getDimensionPixelSize(R.styleable.AngleRulerView_angleOuterRadius, 80);
        cursorRadius = typedArray.getDimensionPixelSize(R.styleable.AngleRulerView_angleCursorRadius, 30);
        // The center sits at least outerRadius in from the left edge so the ring fits; with the
        // defaults, max(80, 30) = 80.
        pivotX = Math.max(outerRadius, cursorRadius);
        // The attribute default of 0 replaces the field's initial 60, so without the attribute the
        // dial reaches the top and bottom edges.
        margin = typedArray.getDimensionPixelSize(R.styleable.AngleRulerView_angleMargin, 0);
        typedArray.recycle();
    }

    private void createPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setDither(true);
        textPaint.setColor(labelColor);
        textPaint.setTextSize(labelTextSize);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(2.0f);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setDither(true);
        tickPaint.setColor(0xffe4e2e6);

        scaleTextPaint = new Paint();
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setStyle(Paint.Style.FILL);
        scaleTextPaint.setTextAlign(Paint.Align.LEFT);
        scaleTextPaint.setColor(scaleTextColor);
        scaleTextPaint.setTextSize(scaleTextSize);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setDither(true);
        centerPaint.setColor(ringColor);

        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setDither(true);
        knobPaint.setColor(ringColor);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setDither(true);
        arcPaint.setColor(0x14FFFFFF);

        armPaint = new Paint();
        armPaint.setAntiAlias(true);
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);
        armPaint.setStrokeWidth(dipToPx(1, getContext()));
        armPaint.setDither(true);
        armPaint.setColor(ringColor);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setDither(true);
        dotPaint.setColor(0xffffffff);
        arcBounds = new RectF();
    }

    private int measureSize (int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // Any mode other than EXACTLY, including AT_MOST, falls back to 200 dp whatever size is
        // offered.
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        } else {
            return dipToPx(200, context);
        }
    }
    //就是画表盘的尺寸啥的前期布局
    private void updateLayout(){
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
        // Example: height 600 and margin 0 give dialRadius 300, cursorOffset 180, center (pivotX,
        // 300) and reference (pivotX, -300). The reference lies straight above the center, and
        // only that direction matters to angleBetween.
        this.dialRadius = this.viewHeight / 2 - this.margin;
        this.cursorOffset = this.dialRadius * 3 /5;
        this.centerPoint.set(this.pivotX, this.viewHeight / 2);
        this.referencePoint.set(this.pivotX, -this.viewHeight / 2);
        this.arcBounds.set(-this.viewHeight, -this.viewHeight, this.viewHeight, this.viewHeight);
        // Extra hit slop around each knob: 20 dp rounded to pixels.
        this.touchRadius = floatDipToPx(getContext(), 20.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the dial center. Every helper below draws relative to it, and later
        // ones paint over earlier ones.
        canvas.translate(this.centerPoint.x, this.centerPoint.y);
        drawDial(canvas);//画一堆刻度
        drawTicks(canvas);
        drawAngleArcs(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);//这里直接是测量的尺寸
        int height = measureSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // getWidth and getHeight still hold the previous layout at this point; a new size is
        // applied through onSizeChanged.
        updateLayout(); //更新下尺寸
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates come from the event's first pointer, whichever pointer caused the action.
        int moveX = (int) event.getX();
        int moveY = (int) event.getY();
        this.touchPoint.set(moveX, moveY);
        int pointerId = event.getPointerId(event.getActionIndex());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:       //0
                // A further ACTION_DOWN is ignored while a drag is active. A miss returns false,
                // so this view does not take the gesture.
                if (this.activePointerId == -1) {
                    this.activePointerId = pointerId;
                    int cursor = hitTestCursor(this.touchPoint);
                    if (cursor == -1) {
                        this.activePointerId = -1;
                        return false;
                    }
                    this.activeCursor = cursor;
                    this.downPoint.set(moveX, moveY);
                    AnalyticsTracker.getInstance(getContext()).trackEvent("protractor_cursor_slide", "page_protractor", null);
                }
                return true;
            case MotionEvent.ACTION_MOVE:     //2
                // Only moves reported for the pointer that grabbed the knob update an angle.
                if (this.activePointerId != pointerId) {
                    break;
                }
                // Touches left of the center are consumed without moving the arm, which keeps both
                // angles on the right half.
                if (isBeforePivot(this.touchPoint)) {
                    return true;
                }
                if (this.activeCursor == 0) {
                    this.startAngle = angleFromReference(this.touchPoint);
                    invalidate();
                } else if (this.activeCursor == 1) {
                    this.endAngle = angleFromReference(this.touchPoint);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL: //3
                if (this.activePointerId == pointerId) {
                    resetTouch();
                }
                break;
            case MotionEvent.ACTION_UP:   //1
                if (this.activePointerId == pointerId) {
                    // The cursor is read before resetTouch clears it, so a finished drag still
                    // reports the event as handled.
                    int activeTemp = this.activeCursor;
                    resetTouch();
                    if (activeTemp != -1) {
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A drag cut short by losing focus may never see its ACTION_UP. Clearing it here keeps a
        // stale pointer id from blocking the next ACTION_DOWN.
        if (!hasWindowFocus) {
            resetTouch();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setOnAngleChangedListener(OnAngleChangedListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
        // Reports the current gap at once, so a new listener has a value before the next draw; the
        // defaults give |45 - 135| = 90.
        if (listener != null) {
            listener.onAngleChanged(Math.abs(this.startAngle - this.endAngle));
        }
    }

    public interface OnAngleChangedListener {
        /**
         * Receives the absolute difference between the two arm angles, in degrees.
         */
        void onAngleChanged(float af);
    }
}
