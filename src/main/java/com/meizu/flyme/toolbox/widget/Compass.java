/*
 * Draws a compass dial that turns opposite to the current heading, so the heading always sits
 * under a fixed mark at the top. The heading and its direction name appear as text below the dial.
 * setDegree stores the heading, formats the text, picks one of eight direction labels, requests
 * haptic feedback at the cardinal headings and schedules a redraw. onDraw paints the optional
 * target arc, then the dial, then the text, and each draw reschedules the content-description
 * update. A tap inside the dial toggles a TargetIndicator, which pins the heading at tap time to
 * the dial and shades the shorter arc from the current heading to it.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Trace;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.meizu.flyme.toolbox.R;

import app.device.DimensionUtils;
import app.device.FeedbackThread;

import app.display.DisplayUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class Compass extends View implements FeedbackThread.FeedbackListener {

    /**
     * Formats whole degrees with no leading zeros and a trailing degree sign, so 5 becomes "5°"
     * and 270 becomes "270°".
     */
    private static final DecimalFormat degreeFormat = new DecimalFormat("##0°");

    /**
     * Kept as a single instance so removeCallbacks cancels the exact object that postDelayed
     * queued.
     */
    private final Runnable descriptionUpdater;

    /**
     * Current heading in whole degrees as passed to setDegree; drawDial rotates the dial by its
     * negative.
     */
    private int degree;

    /**
     * Empty only before the first setDegree call, which lets setDegree tell a first call with 0
     * from a repeat.
     */
    private String degreeText = "";
    private String directionText = "";


    private Paint cardinalPaint;
    private Paint degreePaint;
    private Paint valuePaint;
    private Paint headingPaint;
    private Paint linePaint;
    private Paint markerPaint;
    private Paint targetPaint;
    private Paint tickPaint;

    private Paint indicatorPaint;

    private float centerX;

    private float centerY;

    private float centerTextOffset;

    private float headingTextOffset;

    /**
     * Field initializers run after the View constructor, so getResources() inside dpToPx already
     * works here. The derived radii below depend on declaration order.
     */
    private float dialRadius = dpToPx(148.5f);

    private float ringRadius = dpToPx(137.5f);

    private float minorTickLength = dpToPx(6);

    private float majorTickLength = dpToPx(10);

    private float arcStrokeWidth = dpToPx(22);

    private float indicatorInset = dpToPx(20);

    private float markerSize = dpToPx(10);

    private float markerOffset = dpToPx(6);

    /**
     * With dialRadius at 148.5 dp, the target number sits at 162.5 dp and the target line runs
     * from arrowStart 119.5 dp to arrowEnd 148.5 dp. Changing dialRadius moves the whole target
     * mark.
     */
    private float arrowRadius = dialRadius + dpToPx(14);

    private float arrowEnd = arrowRadius - dpToPx(14);

    private float arrowStart = (arrowRadius - indicatorInset) - dpToPx(23);

    private float margin = dpToPx(6);

    private Paint arcPaint;
    /**
     * Indexed 0 to 3 as north, east, south, west; drawDial steps to the next index every 90° of
     * the dial.
     */
    private final String[] directionNames = new String[4];
    private String dueWestLabel;
    private String dueEastLabel;
    private String dueNorthLabel;
    private String dueSouthLabel;
    private String northEastLabel;
    private String northWestLabel;
    private String southEastLabel;
    private String southWestLabel;

    private final TargetIndicator targetIndicator = new TargetIndicator();

    private final float labelOffset = dpToPx(50);

    /**
     * Created in initPaints, and again in onAttachedToWindow after a detach has nulled it; while
     * it is null, triggerHaptic does nothing.
     */
    private FeedbackThread hapticThread;

    public Compass(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Compass(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.descriptionUpdater = () -> updateContentDescription();
        // Labels must load before any draw. initPaints also creates the haptic thread that
        // onAttachedToWindow starts.
        loadDirectionNames();
        initPaints();
    }

    private void loadDirectionNames() {
        Resources res = getResources();
        directionNames[0] = res.getString(R.string.direction_north);
        directionNames[1] = res.getString(R.string.direction_east);
        directionNames[2] = res.getString(R.string.direction_south);
        directionNames[3] = res.getString(R.string.direction_west);

        dueWestLabel = res.getString(R.string.direction_due_west);
        dueEastLabel = res.getString(R.string.direction_due_east);
        dueNorthLabel = res.getString(R.string.direction_due_north);
        dueSouthLabel = res.getString(R.string.direction_due_south);
        northEastLabel = res.getString(R.string.direction_north_east);
        northWestLabel = res.getString(R.string.direction_north_west);
        southEastLabel = res.getString(R.string.direction_south_east);
        southWestLabel = res.getString(R.string.direction_south_west);
    }

    /**
     * Each exact compass point owns a 10° window, and the diagonal names fill the 80° between
     * them. For example, 4 and 356 give due north, 90 gives due east and 100 gives south-east. The
     * first test also sends any value at or above 355, and any negative value, to due north.
     */
    private void updateDirection(int degree) {
        if (degree >= 355 || degree < 5) {
            directionText = dueNorthLabel;
        } else if (degree < 85) {
            directionText = northEastLabel;
        } else if (degree < 95) {
            directionText = dueEastLabel;
        } else if (degree < 175) {
            directionText = southEastLabel;
        } else if (degree < 185) {
            directionText = dueSouthLabel;
        } else if (degree < 265) {
            directionText = southWestLabel;
        } else if (degree < 275) {
            directionText = dueWestLabel;
        } else {
            directionText = northWestLabel;
        }
    }

    /**
     * Runs from descriptionUpdater and joins degree and direction with no separator, unlike the
     * hover text built in onInitializeAccessibilityEvent.
     */
    private void updateContentDescription() {
        setContentDescription(degreeText + directionText);
    }

    /**
     * Passes the feedback constant to the haptic thread inside a trace section; the request is
     * dropped when no thread exists, for example after detach.
     */
    private void triggerHaptic(final int feedback) {
        if (hapticThread != null) {
            Trace.beginSection("performHaptic");
            hapticThread.sendFeedback(feedback);
            Trace.endSection();
        }
    }

    /**
     * Listener callback registered through new FeedbackThread(this). The haptic runs only while
     * the view is attached to a window, so a callback that arrives after detach does nothing.
     */
    @Override
    public void onFeedback(int feedback) {
        WeakReference<View> viewRef = new WeakReference<>(this);
        View view = viewRef.get();
        if (view != null) {
            if (view.isAttachedToWindow()) {
                view.performHapticFeedback(feedback);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (hapticThread == null) {
            hapticThread = new FeedbackThread(this);
        }
        hapticThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any pending description update so it cannot run on a detached view, then stops
        // and drops the haptic thread.
        removeCallbacks(this.descriptionUpdater);
        if (hapticThread != null) {
            hapticThread.quitSafely();
            hapticThread = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The target arc and the fixed top tick are painted before the dial, so the dial's marks
        // paint over them.
        if (targetIndicator.open) {
            // Sweep from the current heading to the target along the shorter way
            int arc;
            // The raw difference is used when it lies within ±180; otherwise its complement is
            // taken, made negative when the target is above 180. Heading 10 with target 350 gives
            // 340, then 20, then -20. Heading 350 with target 10 gives +20. For headings 0 to 360,
            // a difference above +180 implies a target above 180, so the sign test always picks
            // the shorter way.
            if (Math.abs(targetIndicator.targetDegree - degree) <= 180) {
                arc = targetIndicator.targetDegree - degree;
            } else {
                arc = 360 - Math.abs(targetIndicator.targetDegree - degree);
                if (targetIndicator.targetDegree > 180) {
                    arc = -arc;
                }
            }
            // A negative sweep selects the other gradient variant so the shading matches the sweep
            // direction.
            targetIndicator.updateGradient(arc < 0);
            // A start of -90° puts the arc's origin at the top, under the fixed heading mark,
            // because canvas angles begin on the positive x axis and grow clockwise.
            canvas.drawArc(targetIndicator.bounds, -90, arc, false, arcPaint);
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate(-90);
            // After the -90 rotation the x axis points up, so this short line is a fixed mark at
            // the top.
            canvas.drawLine(arrowRadius - indicatorInset, 0,
                    arrowRadius - dpToPx(8), 0, indicatorPaint);
            canvas.restore();
        }

        drawDial(canvas);

        drawDirectionText(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested. Returning false for a press outside the dial declines the
        // gesture, so the rest of it is not delivered here. Every other action returns true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float y = event.getY();
                // A press must land within dialRadius of the dial center; each such press toggles
                // the target, opening it at the current heading.
                if (targetIndicator.isWithinRadius(dialRadius, centerX, centerY, x, y)) {
                    if (targetIndicator.open) {
                        targetIndicator.close();
                    } else {
                        targetIndicator.openAt(degree);
                    }
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // On hover entry the description is rebuilt with the direction first and a comma, before
        // the base class initializes the event.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
            setContentDescription(directionText + "," + degreeText);
        }
        super.onInitializeAccessibilityEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // centerX follows the view width, but centerY comes from the window height, so the dial's
        // vertical position ignores the view's own height.
        this.centerX = (float) getWidth() / 2;
        updateCenterY();
        // The arc bounds are computed from the centers only when the target opens, so they are
        // rebuilt after a size change.
        if (targetIndicator.open) {
            targetIndicator.reopen();
        }
    }

    private void initPaints() {
        Resources res = getResources();
        cardinalPaint = new Paint();

        cardinalPaint.setTextSize(spToPx(20));
        cardinalPaint.setAntiAlias(true);
        cardinalPaint.setFakeBoldText(true);

        degreePaint = new Paint();
        degreePaint.setColor(0x73EBEBF5);
        degreePaint.setTextSize(spToPx(10));
        degreePaint.setAntiAlias(true);

        markerPaint = new Paint();
        markerPaint.setColor(0xFFFF0000);
        markerPaint.setAntiAlias(true);

        targetPaint = new Paint();
        targetPaint.setColor(0xFFFFFFFF);
        targetPaint.setTextSize(spToPx(12));
        targetPaint.setAntiAlias(true);
        targetPaint.setFakeBoldText(true);

        arcPaint = new Paint();
        arcPaint.setColor(0xFFFF0000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcStrokeWidth);

        headingPaint = new Paint();
        headingPaint.setTextSize(spToPx(res.getInteger(R.integer.compass_degree_text_size)));
        headingPaint.setAntiAlias(true);
        headingPaint.setColor(0xFFBA1A1A);
        // (descent - ascent) / 2 * 2 - descent reduces to -ascent, the distance from the baseline
        // up to the top of the text.
        headingTextOffset = (headingPaint.descent() - headingPaint.ascent()) / 2 * 2 - headingPaint.descent();

        valuePaint = new Paint();
        valuePaint.setTextSize(spToPx(48));
        valuePaint.setColor(0xffeeeeee);
        valuePaint.setAntiAlias(true);
        // Same reduction for valuePaint; drawDirectionText uses it to push the text baseline down
        // by one ascent.
        centerTextOffset = (valuePaint.descent() - valuePaint.ascent()) / 2 * 2 - valuePaint.descent();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(1));
        linePaint.setColor(0x27FFFFFF);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(dpToPx(1.5f));
        tickPaint.setColor(0xFF6A6A6E);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(dpToPx(2));
        indicatorPaint.setColor(0xFFBA1A1A);

        // Built here so the thread exists before the first attach; onAttachedToWindow starts it.
        hapticThread = new FeedbackThread(this);
    }

    private void updateCenterY() {
        // 0.365 of the window height, for example about 800 px on a 2192 px tall window.
        centerY = DisplayUtils.getWindowSize(getContext()).getHeight() * 0.365f;

    }

    private void drawDial(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // Rotating by -degree turns the dial against the heading, and the extra -90 makes dial
        // angle 0 point up, so the current heading always lands at the top.
        canvas.rotate(-degree);
        canvas.rotate(-90);
        // 121 steps of 3° cover 0 to 360 inclusive. Steps 0, 30, 60 and 90 map to north, east,
        // south and west. Step 120 gives index 4, which is skipped, but it still draws a major
        // tick over angle 0.
        for (int i = 0; i < 121; i++) {
            canvas.save();
            int angle = i * 3;
            canvas.rotate(angle);
            if (i % 30 == 0 ) {
                int dirIndex = i / 30;
                if (dirIndex < 4) {
                    if (dirIndex == 0) {
                        cardinalPaint.setColor(0xFFBA1A1A);
                    }else {
                        cardinalPaint.setColor(0x80FFFFFF);
                    }
                    float textWidth = cardinalPaint.measureText(directionNames[dirIndex]);
                    // Each name sits inside the ring, pulled in by its own width plus the major
                    // tick length. It is then rotated 90° about its anchor so its baseline is
                    // tangent to the dial. Only north gets the triangle marker and its own color.
                    float dx = ringRadius - textWidth - majorTickLength;
                    canvas.save();
                    canvas.rotate(90, dx, 0);
                    if (dirIndex == 0) {
                        Path marker = new Path();
                        marker.moveTo(dx, markerOffset -textWidth);
                        marker.lineTo(dx + markerSize / 2, markerOffset + markerSize -textWidth);
                        marker.lineTo(dx - markerSize / 2, markerOffset + markerSize -textWidth);
                        marker.close();
                        canvas.drawPath(marker, markerPaint);
                    }
                    float textPadding = dpToPx(2);
                    canvas.drawText(directionNames[dirIndex], dx - textWidth / 2, markerOffset + markerSize + textPadding, cardinalPaint);
                    canvas.restore();
                }
                canvas.drawLine(ringRadius - majorTickLength, 0, ringRadius, 0, tickPaint);
            }else {
                canvas.drawLine(ringRadius - minorTickLength, 0, ringRadius, 0, tickPaint);
            }
            // Degree numbers every 30°, skipping 360 so that 0 is labeled only once; they sit at
            // dialRadius, outside the tick ring.
            if (angle != 360 && angle % 30 == 0) {
                float textWidth = degreePaint.measureText(angle + "");
                canvas.save();
                canvas.rotate(90, dialRadius, 0);
                canvas.drawText(String.valueOf(angle), dialRadius - textWidth / 2, 0, degreePaint);
                canvas.restore();
                canvas.drawLine(ringRadius - majorTickLength, 0, ringRadius, 0, tickPaint);
            }

            canvas.restore();
        }

        // Drawing the target in this rotated frame fixes it to the dial, so it turns with the
        // heading. Only targetDegree values from 0 to 359 match an iteration.
        for (int i = 0; i < 360; i++) {
            canvas.save();
            canvas.rotate(i);
            if (targetIndicator.open && i == targetIndicator.targetDegree) {
                canvas.drawLine(arrowStart, 0, arrowEnd, 0, indicatorPaint);
                float textWidth = targetPaint.measureText(targetIndicator.targetDegree + "");
                canvas.rotate(90, arrowRadius, 0);
                canvas.drawText(targetIndicator.targetDegree + "", arrowRadius - textWidth / 2, 0, targetPaint);
            }
            canvas.restore();
        }
        canvas.restore();

        // Drawn in an unrotated, upward frame, so this heading mark stays fixed while the dial
        // turns beneath it.
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(-90);
        canvas.drawLine(ringRadius - majorTickLength - dpToPx(8), 0, ringRadius + dpToPx(5), 0, indicatorPaint);
        canvas.restore();
    }

    private void drawDirectionText(Canvas canvas) {
        canvas.save();
        // The baseline sits dialRadius plus one text ascent plus labelOffset below the center, and
        // the text is centered by half its measured width.
        canvas.translate(centerX, centerY + dialRadius + centerTextOffset + labelOffset);
        float directionWidth = valuePaint.measureText(degreeText + directionText);
        canvas.drawText(degreeText + directionText, -directionWidth / 2, 0, valuePaint);
        canvas.restore();
        // Each draw cancels and re-posts the description update, so it fires 500 ms after the last
        // redraw and keeps being deferred while redraws come faster than that.
        removeCallbacks(descriptionUpdater);
        postDelayed(descriptionUpdater, 500);
    }

    public void setDegree(int degree) {
        // Returns early only for a repeated value once text exists. A first setDegree(0) therefore
        // still formats, fires the haptic and redraws, even though degree starts at 0.
        if (this.degree == degree && !degreeText.isEmpty()) {
            return;
        }

        this.degree = degree;
        degreeText = degreeFormat.format(this.degree);

        Trace.beginSection("updateDegree");
        updateDirection(degree);
        // Haptics fire only on exact values, so a jump from 89 to 91 gives no feedback at east,
        // and a repeated value never reaches this point.
        if (degree == 0 || degree == 360) {
            triggerHaptic(31011);
        }
        if (degree == 90 || degree == 180 || degree == 270) {
            triggerHaptic(21900);
        }

        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
        Trace.endSection();
    }

    private float dpToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float spToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    class TargetIndicator {

        boolean open = false;

        /**
         * Heading captured at the moment the target opened; drawDial compares it against whole
         * degrees.
         */
        int targetDegree;

        private RectF bounds = new RectF();
        SweepGradient gradient;

        void close() {
            Log.i("FPM", "close");
            open = false;
            Compass.this.invalidate();
        }

        boolean isWithinRadius(float radius, float x, float y, float x1, float y1) {
            // Euclidean distance from the center (x, y) to the touch (x1, y1); a point exactly on
            // the radius counts as inside.
            double d = Math.sqrt(Math.pow(Math.abs(x - x1), 2) + Math.pow(Math.abs(y - y1), 2));
            return d <= radius;
        }

        void openAt(int degree) {
            Log.i("FPM", "open");
            this.open = true;
            this.targetDegree = degree;
            // The arc's stroke centerline is inset from ringRadius by half a minor tick plus 4 dp,
            // using the centers as they are at this call.
            float padding = DimensionUtils.INSTANCE.dpToPx(getContext(), 4);
            bounds.set(centerX - ringRadius + minorTickLength / 2 + padding,
                    centerY - ringRadius + minorTickLength / 2 + padding,
                    centerX + ringRadius  - minorTickLength / 2 - padding,
                    centerY + ringRadius - minorTickLength / 2 - padding);
            Compass.this.invalidate();
        }

        void reopen() {
            openAt(this.targetDegree);
        }

        /**
         * Builds a new two-stop sweep gradient centered on the arc bounds on every call. The stop
         * order swaps between the two directions, and the false case is also rotated 180° about
         * the center. The shader lands on arcPaint, which onDraw uses immediately after.
         */
        void updateGradient(boolean clock) {
            int[] colors;
            if (clock) {
                colors = new int[]{Color.parseColor("#E5EE2C30"), Color.parseColor("#00EE2C30")};
            } else {
                colors = new int[]{Color.parseColor("#00EE2C30"), Color.parseColor("#E5EE2C30")};
            }
            gradient = new SweepGradient(bounds.centerX(), bounds.centerY(), colors, new float[]{0f, 1f});
            if (!clock) {
                Matrix matrix = new Matrix();
                matrix.setRotate(180, bounds.centerX(), bounds.centerY());
                gradient.setLocalMatrix(matrix);
            }
            arcPaint.setShader(gradient);
        }
    }
}
