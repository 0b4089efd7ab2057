/*
 * Draws two draggable cursor handles on a canvas rotated by 90 degrees and labels the gap between
 * them in centimetres and in inches. Cursor positions are x coordinates in the rotated frame,
 * which runs along the screen's vertical axis, so touch handling moves the cursors by changes in
 * pointer Y. Up to two pointers are tracked, in a primary and a secondary slot. activateCursor
 * binds a slot's pointer to a cursor, and moveCursor shifts and clamps that cursor. onDraw
 * repaints from the shared positions, using the view size cached in onLayout.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.util.AnalyticsHelper;
import com.meizu.flyme.toolbox.util.LogUtil;

public class CursorView extends View{

    private Drawable handleDrawable;
    private Paint paint;
    /**
     * Divisor that turns a pixel gap between the cursors into inches in drawValue.
     */
    private float pixelsPerInch;

    /**
     * Cursor positions in the rotated canvas frame; they start at fixed pixel values and are
     * clamped only once they are moved.
     */
    private int rightCursorX;
    private int leftCursorX;
    private int viewWidth;
    private int viewHeight;

    /**
     * Id of the pointer dragging each cursor, or -2 when the cursor is free; -2 differs from the
     * empty-slot value -1, so an empty slot never matches a free cursor in moveCursor.
     */
    private int rightCursorPointerId = -2;
    private int leftCursorPointerId = -2;
    private int primaryPointerId = -1;
    private int secondaryPointerId = -1;

    /**
     * Last applied Y of each slot's pointer; moveCursor measures the next step from this value
     * rather than from the previous event.
     */
    private float primaryPointerY;
    private float secondaryPointerY;

    public CursorView(Context context) {
        super(context);
        init();
    }

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CursorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        pixelsPerInch = getResources().getDimensionPixelSize(R.dimen.ruler_xdpi);
        // if we didn't pick up a pixles per inch, calculate it from screen dpi
        if (pixelsPerInch == 0) {
            pixelsPerInch = metrics.xdpi;
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.ruler_text_size));
        rightCursorX = 900;
        leftCursorX = 200;

        handleDrawable = getResources().getDrawable(R.drawable.ruler_cursor_handle);
    }
    private void drawHandles(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.ruler_cursor_color));
        paint.setStyle(Paint.Style.STROKE);

        // The rotation below is never restored, so drawValue, which runs after this in onDraw,
        // also draws in the rotated frame.
        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;
        int handleHalfWidth = getResources().getDimensionPixelSize(R.dimen.ruler_cursor_handle_size) / 2;

        // Rotate the canvas by 90 degrees around the view center
        canvas.rotate(90, centerX, centerY);

        //draw right cursor handles
        handleDrawable.setBounds(rightCursorX - handleHalfWidth, (viewHeight - viewWidth) / 2,
                rightCursorX + handleHalfWidth, (viewHeight - viewWidth) / 2 + handleDrawable.getIntrinsicHeight());
        // Each handle is centred on its cursor and is one handle size wide, with its top at
        // (viewHeight - viewWidth) / 2, which is one edge of the visible strip in rotated
        // coordinates.
        handleDrawable.draw(canvas);

        //draw left cursor handles
        handleDrawable.setBounds(leftCursorX - handleHalfWidth, (viewHeight - viewWidth) / 2,
                leftCursorX + handleHalfWidth, (viewHeight - viewWidth) / 2 + handleDrawable.getIntrinsicHeight());
        handleDrawable.draw(canvas);

    }

    private void drawValue(Canvas canvas, boolean isCm) {
        paint.setColor(getResources().getColor(R.color.ruler_value_color));
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);

        double conversion = 1d;

        // Convert to centimeters if requested
        if (isCm) {
            conversion = 2.54;
        }

        StringBuilder measurementText = new StringBuilder();

        // Example: with cursors at 200 and 900 and 500 px per inch, 700 / 500 gives 1.40in, and
        // times 2.54 it gives 3.56cm.
        double value = conversion * Math.abs(rightCursorX - leftCursorX) / pixelsPerInch;
        // Only show the < marking in inches
        if (value != 0 && value < 0.01d && !isCm) {
            measurementText.append("<0.01in");
        } else {
            measurementText.append(String.format("%.2f", value));
            measurementText.append(isCm ? "cm" : "in");
        }

        float textWidth = paint.measureText(measurementText.toString());
        float textLeft;

        // Centres the text on the span between the cursors, whichever cursor is further along;
        // text wider than the span starts before the lower cursor.
        if (rightCursorX > leftCursorX) {
            textLeft = leftCursorX + (Math.abs(rightCursorX - leftCursorX) - textWidth) / 2;
        } else {
            textLeft = rightCursorX + (Math.abs(rightCursorX - leftCursorX) - textWidth) / 2;
        }

        // The centimetre label sits 60 px inside the upper edge of the rotated strip, and the inch
        // label sits 30 px inside the lower edge, (viewHeight + viewWidth) / 2.
        float textBottom = isCm ?((viewHeight - viewWidth) / 2 + 60) : (viewHeight + viewWidth) / 2 - 30;
        canvas.drawText(measurementText.toString(), textLeft, textBottom, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawHandles must run first, because it rotates the canvas that both drawValue calls draw
        // on.
        drawHandles(canvas);

        // Draw the distance in centimeters and in inches
        drawValue(canvas, true);
        drawValue(canvas, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cached for drawing and for the cursor limits; these stay 0 until the first layout.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        // Masking drops the pointer-index bits, so multi-touch actions match the plain action
        // constants.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The pointer ids of the first two fingers are recorded, so only two fingers are
                // tracked.
                primaryPointerId = event.getPointerId(0);
                primaryPointerY = event.getY();
                int padding_bottom = getResources().getDimensionPixelOffset(R.dimen.ruler_padding_bottom);
                // A first touch inside the bottom padding strip is not taken: handled stays false,
                // so the view receives no more events from that gesture and no cursor is bound.
                if (getHeight() - padding_bottom < primaryPointerY && primaryPointerY < getHeight()){
                    break;
                }

                activateCursor(event,primaryPointerId);
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                // Applies the last movement, then frees whichever cursor the lifted pointer held.
                if (moveCursor(event, primaryPointerId, primaryPointerY)) {
                    invalidate();
                    handled = true;
                }

                if (rightCursorPointerId == primaryPointerId) {
                    rightCursorPointerId = -2;
                }

                if (leftCursorPointerId == primaryPointerId) {
                    leftCursorPointerId = -2;
                }

                primaryPointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int downIndex = event.getActionIndex();
                int downId = event.getPointerId(downIndex);
                // A new pointer fills the first empty slot; when both slots are full it is ignored
                // but still reported as handled.
                if (primaryPointerId == -1) {
                    primaryPointerId = downId;
                    primaryPointerY = event.getY(downIndex);
                    activateCursor(event, primaryPointerId);
                } else if (secondaryPointerId == -1) {
                    secondaryPointerId = downId;
                    secondaryPointerY = event.getY(downIndex);
                    activateCursor(event, secondaryPointerId);
                }
                handled = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int upId = event.getPointerId(event.getActionIndex());
                // The lifted pointer's last applied Y comes from its own slot, so its final move
                // is measured from the right baseline.
                float upY = upId == primaryPointerId ? primaryPointerY : secondaryPointerY;
                if (moveCursor(event, upId, upY)) {
                    invalidate();
                }

                if (rightCursorPointerId == upId) {
                    rightCursorPointerId = -2;
                }

                if (leftCursorPointerId == upId) {
                    leftCursorPointerId = -2;
                }

                // When the primary finger lifts, the secondary pointer is promoted, so later
                // handling keeps following it.
                if (upId == primaryPointerId) {
                    primaryPointerId = secondaryPointerId;
                    primaryPointerY = secondaryPointerY;
                    secondaryPointerId = -1;
                } else if (upId == secondaryPointerId) {
                    secondaryPointerId = -1;
                }
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both slots are tried on each move; an empty slot's -1 finds no pointer index, so
                // it moves nothing.
                boolean primeMove = moveCursor(event, primaryPointerId, primaryPointerY);
                boolean secondMove = moveCursor(event, secondaryPointerId, secondaryPointerY);
                if (primeMove || secondMove) {
                    invalidate();
                }
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel frees every slot and cursor without applying the pending movement.
                primaryPointerId = -1;
                secondaryPointerId = -1;
                leftCursorPointerId = -2;
                rightCursorPointerId = -2;
                handled = true;
                break;
            default:
                handled = true;
                break;
        }
        return handled;
    }

    private void activateCursor(MotionEvent event, int pointerIndex) {
        int padding_top = getPaddingTop();
        int start = (viewWidth - viewHeight) / 2 + padding_top;
        int end = (viewWidth + viewHeight) / 2;
        float x = event.getX(event.findPointerIndex(pointerIndex));
        float y = event.getY(event.findPointerIndex(pointerIndex));

        // A pointer binds to the free cursor when the other cursor is already held; otherwise it
        // takes the cursor nearer in Y, and ties go to the left cursor. Subtracting start maps a
        // cursor's rotated x onto screen Y, shifted by the top padding. For example, with start
        // -420, right 900 and left 200 map to 1320 and 620, so a touch at y 800 picks the left
        // cursor.
        if ((rightCursorPointerId != -2) && (leftCursorPointerId == -2)) {
            leftCursorPointerId = pointerIndex;
            trackClick("click_ruler_cursor_left");
        } else if ((leftCursorPointerId != -2) && (rightCursorPointerId == -2)) {
            rightCursorPointerId = pointerIndex;
            trackClick("click_ruler_cursor_right");
        } else if (Math.abs(y - (rightCursorX - start)) < Math.abs(y - (leftCursorX - start))) {
            rightCursorPointerId = pointerIndex;
            trackClick("click_ruler_cursor_right");
        } else {
            leftCursorPointerId = pointerIndex;
            trackClick("click_ruler_cursor_left");
        }
    }

    /**
     * Returns true only when the pointer owns a cursor and moved at least a whole pixel; moving
     * the finger down the screen makes diff negative and so raises the cursor coordinate.
     */
    private boolean moveCursor(MotionEvent event, int activePointerId, float previousPointerPos) {
        LogUtil.debug("CursorView","activePointerId = "+activePointerId + ", mRightCursorActived = " + rightCursorPointerId
                + ", mLeftCursorActived" + leftCursorPointerId);

        boolean handled = false;
        int padding_top = getPaddingTop();
        // The limits span the visible strip in rotated coordinates, trimmed by the top padding at
        // one end and by the bottom and text paddings at the other; for a 1080 by 1920 view with
        // no padding they run from -420 to 1500.
        int start =(viewWidth - viewHeight) / 2+ padding_top;
        int padding_bottom = getResources().getDimensionPixelOffset(R.dimen.ruler_padding_bottom);
        int padding_text = getResources().getDimensionPixelOffset(R.dimen.cursor_padding_bottom);
        int end = (viewWidth + viewHeight) / 2 - padding_bottom -padding_text ;

        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex != -1) {
            float y = event.getY(pointerIndex);
            float diff = previousPointerPos - y;
            // Only the whole-pixel part of the delta is applied, and the stored Y advances by the
            // same amount, so fractional movement carries over to later events.
            int step = (int) diff;
            if (step != 0) {
                if (rightCursorPointerId == activePointerId) {
                    // Moving right cursor
                    rightCursorX -= step;

                    // Constrain the cursor to reasonable locations
                    if (rightCursorX < start) {
                        rightCursorX = start;
                    } else if (rightCursorX > end) {
                        rightCursorX = end;
                    }

                    handled = true;
                } else if (leftCursorPointerId == activePointerId) {
                    // Moving left cursor
                    leftCursorX -= step;

                    // Constrain cursor
                    if (leftCursorX < start) {
                        leftCursorX = start;
                    } else if (leftCursorX > end) {
                        leftCursorX = end;
                    }

                    handled = true;
                }

                // The baseline advances even when the pointer holds no cursor.
                if (activePointerId == primaryPointerId) {
                    primaryPointerY = previousPointerPos - step;
                } else if (activePointerId == secondaryPointerId) {
                    secondaryPointerY = previousPointerPos - step;
                }
            }
        }

        return handled;
    }

    /**
     * Reports which cursor was grabbed to the analytics helper, under the ruler page.
     */
    protected void trackClick(String event) {
        AnalyticsHelper.getInstance(getContext()).onEvent(event, "page_ruler", null);
    }
}
