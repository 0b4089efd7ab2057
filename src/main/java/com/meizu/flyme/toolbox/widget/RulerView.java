/*
 * Draws a vertical on-screen ruler with two scales: a centimetre scale ticked every millimetre
 * along the right edge, and an inch scale ticked every tenth of an inch along the left edge. A
 * draggable horizontal cursor shows its distance from the zero line in both units. A touch moves
 * the cursor through a temporary dragOffset, which commitDrag adds into cursorY on release. Every
 * draw method clamps cursorY + dragOffset to the same bounds. scrollToPosition and resetPosition
 * animate scrollOffset (the y of tick 0) and the cursor, and keep the view disabled while they
 * run. onLayout must run first, because it sets scaleRect, scrollOffset, scaleBottom and the
 * resting cursor.
 */
package com.meizu.flyme.toolbox.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;

import app.device.AnalyticsTracker;
import app.device.DeviceUtils;

import app.display.DisplayUtils;
import app.display.PpiLookup;

import com.meizu.flyme.toolbox.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.styleable.StyleableIds;

public class RulerView extends View {
    /**
     * The pattern always prints two decimals, so a reading of 2.5 cm is shown as "2.50 cm".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    
    // Ruler configuration
    private final RectF scaleRect = new RectF();
    
    // State flags
    private boolean dragging = false;
    /**
     * The animators' start, end and cancel callbacks set these flags. scrollToPosition and
     * resetPosition do nothing while either flag is true.
     */
    boolean scrollAnimating = false;
    boolean resetAnimating = false;
    
    // Touch coordinates
    private float downX;      // Initial touch X position
    private float downY;      // Initial touch Y position  
    private float touchDownY; // Y coordinate when touch down occurred
    private float dragOffset; // Current drag offset from touchDownY
    /**
     * Distance a MOVE must travel from touchDownY to start a drag when no drag is running.
     */
    private float touchSlop;  // Touch slop from ViewConfiguration
    
    // Scale measurements
    private float cmPixels;         // Current cm scale pixels per unit
    private float inchPixels;       // Current inch scale pixels per unit
    /**
     * Unscaled values from initAttributes. updateScale always divides these base values, not the
     * current ones, so repeated calls do not compound.
     */
    private float baseCmPixels;     // Base cm scale pixels per unit
    private float baseInchPixels;   // Base inch scale pixels per unit
    
    // Scale ticks
    private float inchMinorTick;    // Height of minor tick marks for inch scale
    private float inchMajorTick;    // Height of major tick marks for inch scale
    private float cmMinorTick;      // Height of minor tick marks for cm scale
    private float cmMajorTick;      // Height of major tick marks for cm scale
    private float labelMargin;      // Margin between scale labels and edges
    
    // View properties
    private int viewWidth;   // Width of the view
    private int viewHeight;  // Height of the view
    private int screenHeight;
    /**
     * initAttributes replaces this default with the attribute value or 10 px. It is the gap
     * between scaleRect.top and the zero line.
     */
    private int topOffset = 20;
    /**
     * The ticks and cursor stop this far above the bottom padding; see scaleBottom.
     */
    private int bottomOffset = 20;
    private int edgePadding;
    /**
     * Y of tick 0 on both scales and the origin of the readout. It rests at paddingTop +
     * topOffset, and animateScroll moves it upward.
     */
    private float scrollOffset;
    /**
     * Lowest y that a tick or the cursor may reach: view height minus bottom padding minus
     * bottomOffset.
     */
    private float scaleBottom;
    
    // Colors and dimensions from XML attributes
    private int fillColor;        // Color for fillPaint
    private int textColor;        // Color of value text and cursor lines
    private int labelTextSize;    // Text size for scale labels
    private int valueTextSize;    // Text size for current values
    private int cursorRadius;     // Radius of the cursor circle
    private float spacing;
    private int cursorOffsetCm;
    private int labelColor;
    
    private final float cursorArmWidth = dpToPx(9.0F);  // Width of cursor pointer arm

    /**
     * Raw pixels. The outer grip lines sit this value plus 4 px above and below the centre line,
     * which is 14 px with the default.
     */
    private float cursorGap = 10.0F;
    /**
     * Starting point for whichever animator runs. animateScroll sets it to the current
     * scrollOffset; animateCursorReset sets it to the rest position.
     */
    private float baseY;
    private ValueAnimator scrollAnimator;
    private ValueAnimator resetAnimator;
    /**
     * Set by animateCursorReset before it starts, and read by the reset animator on every frame.
     */
    private float scrollDistance;
    private float resetDistance;

    private Paint fillPaint;
    private Paint tickPaint;
    private Paint linePaint;
    private Paint labelPaint;
    private Paint valuePaint;
    private Paint cursorPaint;
    private Paint shadowPaint;
    /**
     * Committed cursor y in view coordinates. The drawn position is cursorY + dragOffset, clamped.
     */
    private float cursorY;

    public interface RulerListener {
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
        initPaints();
    }

    /**
     * targetValue is in hundredths of a centimetre. The animator runs an integer from 0 to
     * targetValue and moves scrollOffset up by that many hundredths from where it started.
     * Example: 520 at 159.84 px/cm is about 831 px over 400 ms.
     */
    private void animateScroll(final int targetValue) {
        final float pixelStep = cmPixels * 0.01F;
        // The animator is built once and reused. Later calls only reset its values and baseY.
        if (this.scrollAnimator == null) {
            this.scrollAnimator = new ValueAnimator();
            this.scrollAnimator.setDuration(400);
            this.scrollAnimator.setInterpolator(new AccelerateInterpolator());
            this.scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    // pixelStep is one hundredth of a centimetre, so the value 100 places
                    // scrollOffset one centimetre above baseY.
                    float step = RulerView.this.baseY - ((Integer) animation.getAnimatedValue())
                            .intValue() * pixelStep;
                    RulerView.this.scrollOffset = step;
                    RulerView.this.invalidate();
                }
            });
            this.scrollAnimator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                    // While disabled, onTouchEvent returns false and both public animation entry
                    // points are blocked until end or cancel.
                    RulerView.this.setEnabled(false);
                    RulerView.this.scrollAnimating = true;
                }

                public void onAnimationEnd(Animator animation) {
                    RulerView.this.setEnabled(true);
                    RulerView.this.scrollAnimating = false;
                }

                public void onAnimationCancel(Animator animation) {
                    RulerView.this.setEnabled(true);
                    RulerView.this.scrollAnimating = false;
                }

                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        // baseY must be captured just before start, because the update listener measures from it.
        this.scrollAnimator.setIntValues(new int[] { 0, targetValue });
        this.baseY = this.scrollOffset;
        this.scrollAnimator.start();
    }
    
    /**
     * Animates scrollOffset back to scaleRect.top + topOffset. At the same time it slides the
     * cursor from its current clamped position to the rest position, cursorOffsetCm tenths of a
     * centimetre below that line.
     */
    private void animateCursorReset() {
        // prepare original offset
        float baseOffset = this.scaleRect.top + this.topOffset;

        // calculate animation distance
        this.baseY = baseOffset;
        this.scrollDistance = this.baseY - this.scrollOffset;
        final float resetOffset = cursorOffsetCm * cmPixels * .1F + this.scaleRect.top + this.topOffset;
        float cursorTarget = cursorY + dragOffset;

        // Only the scrollOffset and scaleBottom bounds apply here, unlike the extra top clamp in
        // the draw methods.
        if (cursorTarget < this.scrollOffset) {
            cursorTarget = this.scrollOffset;
        } else if (cursorTarget > this.scaleBottom) {
            cursorTarget = this.scaleBottom;
        }

        this.resetDistance = cursorTarget - resetOffset;
        // If nothing would move, it returns early, so the view is not disabled for 400 ms for no
        // visible change.
        if ((this.scrollDistance == 0.0F) && (this.resetDistance == 0.0F)) {
            return;
        }

        if (this.resetAnimator == null) {
            this.resetAnimator = new ValueAnimator();
            this.resetAnimator.setDuration(400L);
            this.resetAnimator.setInterpolator(new AccelerateInterpolator());
            this.resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = ((Float) animation.getAnimatedValue()).floatValue();
                    // The value runs from 1 to 0. At 1 both positions match their starting values,
                    // and at 0 they reach baseY and resetOffset.
                    RulerView.this.scrollOffset = (RulerView.this.baseY - RulerView.this.scrollDistance * animatedValue);

                    // update cursorY
                    RulerView.this.cursorY = (resetOffset + RulerView.this.resetDistance * animatedValue);
                    RulerView.this.invalidate();
                }
            });
            this.resetAnimator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                    RulerView.this.setEnabled(false);
                    RulerView.this.resetAnimating = true;
                }

                public void onAnimationEnd(Animator animation) {
                    RulerView.this.setEnabled(true);
                    RulerView.this.resetAnimating = false;

                    // Snaps to the exact rest values and clears any drag offset, so no
                    // interpolation leftover remains, whether the animation ends or is cancelled.
                    RulerView.this.dragOffset = 0F;
                    // ruler position
                    RulerView.this.scrollOffset = (RulerView.this.scaleRect.top + RulerView.this.topOffset);
                    // cursorY
                    RulerView.this.cursorY =
                            (RulerView.this.cursorOffsetCm * RulerView.this.cmPixels * .1F
                                    + RulerView.this.scrollOffset);
                }

                public void onAnimationCancel(Animator animation) {
                    RulerView.this.setEnabled(true);
                    RulerView.this.resetAnimating = false;

                    RulerView.this.dragOffset = 0F;
                    // ruler position
                    RulerView.this.scrollOffset = (RulerView.this.scaleRect.top + RulerView.this.topOffset);
                    // cursorY
                    RulerView.this.cursorY =
                            (RulerView.this.cursorOffsetCm * RulerView.this.cmPixels * .1F
                                    + RulerView.this.scrollOffset);
                }

                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        // Descending values make the distances shrink to zero over the animation.
        this.resetAnimator.setFloatValues(new float[] { 1.0F, 0.0F });
        this.resetAnimator.start();
    }
    
    /**
     * Marks a drag as running and presses the view. It also blocks the parent from intercepting
     * the touch stream, so a scrolling container cannot take over the vertical movement.
     */
    private void startDrag(MotionEvent event) {
        this.dragOffset = 0.0f;
        setPressed(true);
        startDragging();
        // On ACTION_DOWN, touchDownY has just been set from the same event, so this offset is only
        // the rounding of y (under half a pixel).
        updateDragOffset(event);
        disallowParentIntercept();
        AnalyticsTracker.getInstance(getContext()).trackEvent("click_ruler_cursor_left",
                "page_ruler", null);
    }
    
    /**
     * Folds the finished drag into cursorY. Callers run updateDragOffset first, or the last
     * movement is lost. cursorY is clamped here with the same bounds the draw methods use.
     */
    private void commitDrag() {
        float committed = this.cursorY + this.dragOffset;
        if (committed < this.scrollOffset) {
            committed = this.scrollOffset;
        } else if (committed > this.scaleBottom) {
            committed = this.scaleBottom;
        }
        // This second bound matters when scrollOffset has been animated above the top boundary
        // line, as after scrollToPosition. Without it, the cursor could be committed above that
        // line.
        float minCursor = this.scaleRect.top + this.topOffset;
        if (committed < minCursor) {
            committed = minCursor;
        }
        this.cursorY = committed;
        this.dragOffset = 0.0f;
    }
    
    /**
     * Only x is tested, strictly inside the scale edges. A press at any height between the left
     * and right edges counts.
     */
    private boolean isInScaleRect(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        return x > scaleRect.left && x < scaleRect.right;
    }
    
    private void updateDragOffset(MotionEvent event) {
        int y = Math.round(event.getY());
        // Measured from touchDownY, not from the previous event. With a down at 300 and moves to
        // 320 and then 350, the offset becomes 20 and then 50.
        this.dragOffset = (y - this.touchDownY);
    }

    /**
     * Called only from onLayout when the bounds change. It resets scrollOffset and the cursor to
     * their rest positions, which discards any earlier scroll or drag.
     */
    private void updateBounds(int left, int top, int right, int bottom) {
        this.viewWidth = (right - left);
        this.viewHeight = (bottom - top);

        float scaleLeft = this.labelMargin + getPaddingStart();
        float scaleTop = getPaddingTop();
        float scaleRight = this.viewWidth - this.labelMargin - getPaddingEnd();
        // scaleRect.bottom keeps the full padded height, while the scaleBottom field also
        // subtracts bottomOffset.
        float scaleBottom = this.viewHeight - getPaddingBottom();

        // scale offset setup
        this.scrollOffset = (getPaddingTop() + this.topOffset);
        this.scaleBottom = (this.viewHeight - getPaddingBottom() - this.bottomOffset);

        // cursor offset setup according to cmOffset
        this.cursorY =
                (this.cursorOffsetCm * this.cmPixels * .1F + this.scrollOffset);

        // propagate scale rect changes
        this.scaleRect.set(scaleLeft, scaleTop, scaleRight, scaleBottom);
    }
    
    /**
     * Ratio of the current display density to the device's stable density, for example 480 / 420 ≈
     * 1.14. It falls back to 1 if the lookup throws.
     */
    private float getDensityScale() {
        try {
            int deviceStableDensity = DeviceUtils.getDensityDeviceStable();
            int displayDensity = getResources().getDisplayMetrics().densityDpi;
            return (float) displayDensity / deviceStableDensity;
        } catch (Exception e) {
            return 1f;
        }
    }

    /**
     * Without a parent there is nothing to block, so it does nothing.
     */
    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }
    
    /**
     * Draws one tick per millimetre from scrollOffset down to scaleBottom, anchored to the right
     * edge. Ticks above the cursor get one colour and ticks at or below it another. Every tenth
     * tick is longer and labelled.
     */
    private void drawCmScale(Canvas canvas) {
        float cursorPosition =
                this.cursorY + this.dragOffset;
        if (cursorPosition < this.scrollOffset) {
            cursorPosition = this.scrollOffset;
        } else if (cursorPosition > this.scaleBottom) {
            cursorPosition = this.scaleBottom;
        }

        float minCursor =
                this.scaleRect.top + this.topOffset;
        if (cursorPosition < minCursor) {
            cursorPosition = minCursor;
        }

        float cmSpacingParts = this.cmPixels * .1F;
        Log.i("RulerView", "cm scale " + cmSpacingParts);
        float leftBound = this.scaleRect.left;
        float rightBound = this.scaleRect.right;
        float topBound =
                this.scaleRect.top;
        float bottomBound = this.scaleRect.bottom;
        float startOffset = this.scrollOffset;
        float endOffset = this.scaleBottom;
        // For example, 2000 px of range at 15.98 px per mm gives 125 ticks, so labels run up to
        // 12.
        int totalTicks = (int) ((endOffset - startOffset) / cmSpacingParts);
        for (int i = 0; i <= totalTicks; i++) {
            float tickY = i * cmSpacingParts + startOffset;
            // After scrollToPosition, the first ticks lie above the boundary line and are skipped.
            // Their indices still count, so the labels keep their true values.
            if (tickY < topBound + this.topOffset)
                continue;
            if (tickY >= cursorPosition) {
                this.tickPaint.setColor(0xFFE4E2E6);
            } else {
                this.tickPaint.setColor(0xFFBA1A1A);
            }
            // Labels sit 60 raw pixels to the left of where the major tick begins.
            float centerX = rightBound - this.cmMajorTick - 60;
            // i == 0 gets the unit name instead of a number; other multiples of ten get i / 10
            // whole centimetres.
            if (i % 10 == 0) {
                this.tickPaint.setStrokeWidth((int) dpToPx(0.72f));
                if (i == 0) {
                    drawRotatedText(canvas, "cm", centerX, tickY, labelPaint);
                } else {
                    String label = String.valueOf(i / 10);
                    drawRotatedText(canvas, label, centerX, tickY, labelPaint);
                }
                canvas.drawLine(rightBound - this.cmMajorTick, tickY, rightBound, tickY, this.tickPaint);
            } else {
                this.tickPaint.setStrokeWidth((int) dpToPx(0.72f));
                canvas.drawLine(rightBound - this.cmMinorTick, tickY, rightBound, tickY, this.tickPaint);
            }
        }
    }

    /**
     * Draws the boundary line, the shaded band above the cursor, the cursor line with its round
     * handle, and the two readouts. The readouts are measured from scrollOffset, so they match the
     * tick labels even after a scroll.
     */
    private void drawCursor(Canvas canvas) {
        float currentCmPixels = this.cmPixels;

        // The same clamps as commitDrag, so a cursor shown mid-drag ends where it is drawn.
        float cursorPosition = this.cursorY + this.dragOffset;
        if (cursorPosition < this.scrollOffset) {
            cursorPosition = this.scrollOffset;
        } else if (cursorPosition > this.scaleBottom) {
            cursorPosition = this.scaleBottom;
        }
        // Ensure cursor line does not go above the top boundary (scaleRect.top + topOffset)
        float topLineY =
                this.scaleRect.top + this.topOffset;
        // Calculate the actual position of cursor considering topOffset
        float minCursor =
                this.scaleRect.top + this.topOffset;
        if (cursorPosition < minCursor) {
            cursorPosition = minCursor;
        }

        // Draw a continuous thin line across the width at the top boundary.
        canvas.drawLine(0, topLineY, this.viewWidth, topLineY, this.linePaint);
        // Draw translucent shadow area above the cursor line
        // Use scaleRect.top + topOffset as the starting Y position to respect topOffset
        canvas.drawRect(this.scaleRect.left, this.scaleRect.top + this.topOffset,
                this.scaleRect.right, cursorPosition, this.shadowPaint);
        // Draw cursor line
        canvas.drawLine(0, cursorPosition, this.viewWidth, cursorPosition, this.linePaint);

        // Draw center circle
        float centerX = viewWidth / 2;
        float centerY = cursorPosition;
        // linePaint keeps the default fill style, so the handle is a filled disc that the grip
        // lines are drawn over.
        canvas.drawCircle(centerX, centerY, this.cursorRadius, linePaint);

        // Draw three short grip lines on the circle
        float arrowGap = this.cursorGap;
        float armWidth = this.cursorArmWidth;

        this.cursorPaint.setStrokeWidth(dpToPx(2f));
        this.cursorPaint.setStrokeCap(Paint.Cap.ROUND);

        float arrowHalfWidth = armWidth / 2;
        float leftX = centerX - arrowHalfWidth;
        float rightX = centerX + arrowHalfWidth;
        // Upper line
        canvas.drawLine(leftX, centerY - arrowGap - 4, rightX, centerY - arrowGap - 4, cursorPaint);
        canvas.drawLine(leftX, centerY, rightX, centerY, cursorPaint);
        // Lower line
        canvas.drawLine(leftX, centerY + arrowGap + 4, rightX, centerY + arrowGap + 4, cursorPaint);

        // Draw cm and inch values at the right and left edges
        float cmValueF = (cursorPosition - this.scrollOffset) / currentCmPixels;
        String cmText = decimalFormat.format(cmValueF) + " cm";
        String inchText = decimalFormat.format(cmValueF / 2.54f) + " in";

        float topTextX = this.viewWidth - (this.labelMargin / 2);
        // Both readouts sit halfway between the top of the view and the cursor. The cm text is
        // near the right edge and the inch text near the left, inside the space reserved by
        // labelMargin.
        float topTextY = cursorPosition / 2;
        drawRotatedText(canvas, cmText, topTextX, topTextY, this.valuePaint);

        float bottomTextX = (this.labelMargin / 2);
        float bottomTextY = cursorPosition / 2;
        drawRotatedText(canvas, inchText, bottomTextX, bottomTextY, this.valuePaint);

        // Updated on every draw, so accessibility services read the current measurement.
        setContentDescription(cmText + " " + inchText);
    }

    /**
     * Draws a tick every 0.1 in, with a major tick every 5 ticks (each half inch); only whole
     * inches, every 10 ticks, are labelled, with i / 10. Ticks are coloured against the cursor
     * exactly as on the cm scale.
     */
    private void drawInchScale(Canvas canvas) {
        // scaleRect is already in view coordinates
        float currentInchPixels = this.inchPixels;
        // This local variable hides the spacing field; only the tick pitch of one tenth of an inch
        // is used here.
        float spacing = currentInchPixels * 0.1f;

        RectF bounds = this.scaleRect;
        float xStart = bounds.left;
        float xEnd = bounds.right;
        float yStart = bounds.top;
        float yEnd = bounds.bottom;

        // Align inch scale with cm scale based on scrollOffset
        float offset = this.scrollOffset;
        float height = this.scaleBottom;
        // For example, at 406 px per inch the pitch is 40.6 px, so 2000 px of range gives 49
        // ticks.
        int totalTicks = (int) ((height - offset) / spacing);

        // Get cursor Y position for color comparison (same as cm scale)
        float cursorPosY = this.cursorY + this.dragOffset;
        if (cursorPosY < this.scrollOffset) {
            cursorPosY = this.scrollOffset;
        } else if (cursorPosY > this.scaleBottom) {
            cursorPosY = this.scaleBottom;
        }
        // Use scaleRect.top + topOffset to align with drawCursor
        float minCursor =
                this.scaleRect.top + this.topOffset;
        if (cursorPosY < minCursor) {
            cursorPosY = minCursor;
        }

        for (int i = 0; i <= totalTicks; i++) {
            float tickY = i * spacing + offset;
            // Filter ticks: skip those above scaleRect.top + topOffset
            if (tickY < this.scaleRect.top + this.topOffset) {
                continue;
            }

            // Color switching based on tick position relative to cursor line
            if (tickY >= cursorPosY) {
                // Tick is on or below the cursor line - light gray color
                this.tickPaint.setColor(0xFFE4E2E6);
            } else {
                // Tick is above the cursor line - red color
                this.tickPaint.setColor(0xFFBA1A1A);
            }
            // Mirrors the cm scale: labels sit 60 raw pixels inside the far end of the major tick,
            // measured from the left edge.
            float labelX = xStart + this.inchMajorTick + 60;

            if (i % 5 == 0) {
                // Major tick every 5 spacing units
                this.tickPaint.setStrokeWidth((int) dpToPx(0.72f));
                if (i == 0) {
                    // First major tick shows "in" unit
                    drawRotatedText(canvas, "in", labelX, tickY, labelPaint);
                } else if (i % 10 == 0) {
                    String label = String.valueOf(i / 10);
                    drawRotatedText(canvas, label, labelX, tickY, labelPaint);
                }
                // Inch ticks grow rightward from the left edge, while cm ticks grow leftward from
                // the right edge.
                canvas.drawLine(xStart, tickY, xStart + this.inchMajorTick, tickY, this.tickPaint);
            } else {
                // Minor tick with trimmed length
                this.tickPaint.setStrokeWidth((int) dpToPx(0.72f));
                canvas.drawLine(xStart, tickY, xStart + this.inchMinorTick, tickY, this.tickPaint);
            }
        }
    }

    /**
     * Draws text turned 90° clockwise about (x, y). With labelPaint's centre alignment a label is
     * centred on its tick; with valuePaint's left alignment the text starts at y and runs
     * downward.
     */
    private void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(90);
        // At center 0 this returns the baseline shift that puts the middle of the
        // ascent-to-descent box on the rotated axis.
        float textY = getTextCenterOffset(paint, 0);
        canvas.drawText(text, 0, textY, paint);
        canvas.restore();
    }
    
    private float getTextCenterOffset(Paint paint, float center) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so for ascent -50 and descent 12 the result is +19.
        return center - (metrics.ascent + metrics.descent) / 2f;
    }
    
    /**
     * Full glyph box height, used to size labelMargin.
     */
    private float getTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
    
    /**
     * The defaults are raw pixels. Pixels per cm come from the PPI for the window width, so 406 ppi
     * gives about 159.8 px/cm.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Default dimensions are raw pixels, not dp, because getDimensionPixelSize returns them
        // unchanged when an attribute is missing.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.RULER_VIEW, defStyle, 0);
        this.fillColor =  a.getColor(R.styleable.RulerView_rulerFillColor, Color.GRAY);
        this.topOffset = a.getDimensionPixelSize(R.styleable.RulerView_rulerTopOffset, 10);
        this.bottomOffset = a.getDimensionPixelSize(R.styleable.RulerView_rulerBottomOffset, 10);
        this.textColor = a.getColor(R.styleable.RulerView_rulerTextColor, Color.WHITE);
        this.valueTextSize = a.getDimensionPixelSize(R.styleable.RulerView_rulerValueTextSize, 64);
        this.edgePadding = a.getDimensionPixelSize(R.styleable.RulerView_rulerEdgePadding, 30);
        this.labelColor = a.getColor(R.styleable.RulerView_rulerLabelColor, Color.WHITE);
        this.labelTextSize = a.getDimensionPixelSize(R.styleable.RulerView_rulerLabelTextSize, 48);
        this.spacing = a.getDimensionPixelSize(R.styleable.RulerView_rulerSpacing, 10);
        this.cursorRadius = a.getDimensionPixelSize(R.styleable.RulerView_rulerCursorRadius, 35);
        this.inchMinorTick = a.getDimensionPixelSize(R.styleable.RulerView_rulerInchMinorTick, 60);
        this.inchMajorTick = a.getDimensionPixelSize(R.styleable.RulerView_rulerInchMajorTick, 80);
        this.cmMinorTick = a.getDimensionPixelSize(R.styleable.RulerView_rulerCmMinorTick, 60);
        this.cmMajorTick = a.getDimensionPixelSize(R.styleable.RulerView_rulerCmMajorTick, 80);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Later code multiplies this by a tenth of cmPixels, so the default 52 rests the cursor
        // 5.2 cm below the zero line.
        this.cursorOffsetCm = a.getInt(R.styleable.RulerView_rulerCursorOffsetCm, 52);
        a.recycle();
        Size windowSize = DisplayUtils.getWindowSize(getContext());
        float basePixelsPerInch = PpiLookup.getPpi(windowSize.getWidth());
        this.cmPixels = (basePixelsPerInch / 2.54f);
        this.inchPixels = basePixelsPerInch;
        // These copies are kept so that updateScale can always rescale from the unscaled density.
        this.baseCmPixels = this.cmPixels;
        this.baseInchPixels = this.inchPixels;
        // This may call updateScale right away, which overwrites the values just set when the
        // window mode applies.
        setScreenSize(windowSize);
    }

    /**
     * Must run after initAttributes, because the paints read the colours and sizes that it fills
     * in.
     */
    private void initPaints() {
        this.tickPaint = new Paint();
        this.tickPaint.setAntiAlias(true);
        this.tickPaint.setDither(true);
        this.tickPaint.setStrokeWidth(2.0f);
        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setDither(true);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setColor(this.labelColor);
        this.labelPaint.setTextSize((float)this.labelTextSize);
        this.valuePaint = new Paint();
        this.valuePaint.setAntiAlias(true);
        this.valuePaint.setDither(true);
        Typeface boldShirt = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        this.valuePaint.setTypeface(boldShirt);
        this.valuePaint.setTextSize((float) this.valueTextSize);
        this.valuePaint.setColor(this.textColor);
        this.valuePaint.setTextAlign(Paint.Align.LEFT);
        this.cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.cursorPaint.setStyle(Paint.Style.STROKE);
        this.cursorPaint.setStrokeWidth(dpToPx(2.0f));
        this.cursorPaint.setColor(0xFF410001);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setDither(true);
        this.fillPaint.setColor(this.fillColor);
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setDither(true);
        this.linePaint.setStrokeWidth(dpToPx(1.0f));
        this.linePaint.setColor(this.textColor);
        this.shadowPaint = new Paint();
        this.shadowPaint.setColor(0x14FFFFFF);
        float descent = getTextHeight(this.valuePaint);
        float labelMargin = this.edgePadding * 2;
        // Text height plus twice edgePadding. For example, a 75 px value text with the default
        // padding of 30 gives 135 px, reserved on each side for the rotated readouts.
        this.labelMargin = descent + labelMargin;
    }
    
    /**
     * Scales pixels per unit inversely to the height ratio. With screenHeight 2400 and
     * currentHeight 1200 the ratio is 0.5, so both densities double. If either height is zero or
     * negative, nothing changes.
     */
    public void updateScale(int currentHeight, boolean isRegression) {
        if (screenHeight > 0 && currentHeight > 0) {
            float heightRatio = (float)currentHeight / screenHeight;
            this.cmPixels = baseCmPixels / heightRatio;
            this.inchPixels = baseInchPixels / heightRatio;
            if (isRegression) {
                if (DeviceUtils.isModel2392()) {
                    // This correction multiplies only the cm density; the inch density keeps the
                    // plain ratio.
                    this.cmPixels = (float)(this.cmPixels * 7.12 / 7.0);
                }
            }
            postInvalidateOnAnimation();
        }
    }
    
    /**
     * Scrolls the scale so that the value now under the cursor ends up on the top boundary line,
     * and measuring continues past it. The distance is clamped to the scale's usable height and
     * converted to hundredths of a centimetre for animateScroll.
     */
    public void scrollToPosition() {
        if (isEnabled() && !scrollAnimating && !resetAnimating) {
            float distance = (cursorY - (getPaddingTop() + topOffset));
            if (distance < 0) {
                distance = 0;
            }

            float endPosition = (scaleRect.bottom - scaleRect.top) - topOffset - bottomOffset;
            if (distance > endPosition) {
                distance = endPosition;
            }

            // For example, 831.2 px at 159.84 px/cm gives 5.2 cm, so the movement is 520.
            int movement = Math.round((distance / cmPixels) * 100);
            animateScroll(movement);
        }
    }
    
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * Order matters: the scales come first so that the shaded band and the cursor are drawn over
     * the ticks.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw scales (cm scale first, then inch scale will draw over it)
        drawCmScale(canvas);
        drawInchScale(canvas);

        // Draw cursor and other elements on top
        drawCursor(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only on a real change, because updateBounds also resets the scroll and the cursor.
        if (changed) {
            updateBounds(left, top, right, bottom);
        }
    }
    
    /**
     * DOWN starts a drag only inside the horizontal extent of the scale. MOVE updates the offset,
     * UP and CANCEL commit it, and nothing is handled while the view is disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isInScaleRect(event)) {
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                this.touchDownY = event.getY();
                startDrag(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.dragging) {
                    updateDragOffset(event);
                    invalidate();
                } else if (Math.abs(event.getY() - this.touchDownY) > this.touchSlop) {
                    startDrag(event);
                }
                // MOVE reports the event as unhandled even while it redraws the drag.
                return false;

            case MotionEvent.ACTION_UP:
                if (this.dragging) {
                    updateDragOffset(event);
                    this.stopDragging();
                    this.commitDrag();
                    this.setPressed(false);
                } else {
                    this.startDragging();
                    this.updateDragOffset(event);
                    this.stopDragging();
                }
                // A release without movement is not consumed
                if (Math.abs(x - downX) <= 0.0001 && Math.abs(y - downY) <= 0.0001) {
                    return false;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    this.stopDragging();
                    // No updateDragOffset here, so the offset from the last MOVE is the one
                    // committed.
                    this.commitDrag();
                    this.setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }
    
    /**
     * In window mode, the reference height is the real display height, and the densities are
     * rescaled to the given window height. Otherwise the window height itself becomes the
     * reference, with no rescaling.
     */
    public void setScreenSize(Size size) {
        if (DisplayUtils.isMzWindowMode(getResources().getConfiguration())) {
            this.screenHeight = DisplayUtils.getRealHeight(getContext());
            updateScale(size.getHeight(), true);
        } else {
            this.screenHeight = size.getHeight();
        }
    }
    void startDragging() {
        this.dragging = true;
    }
    
    void stopDragging() {
        this.dragging = false;
    }
    
    /**
     * Ignored while disabled, while either animation runs, or while a drag is in progress, so an
     * active drag is never overwritten mid-gesture.
     */
    public void resetPosition() {
        if (isEnabled() && !scrollAnimating && !resetAnimating) {
            if (dragging) {
                return;
            }
            this.touchDownY = 0;
            animateCursorReset();
        }
    }
    
}
