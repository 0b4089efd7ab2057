/*
 * Draws a vertical column of four overlapping rounded buttons, OFF and three numbered levels, with
 * a knob that moves over them, and turns touch into a level from -1 (OFF) to 2. The knob's
 * position lives in offset. Each onDraw derives mCurrentLevel from offset through
 * drawLevelIndicator, and the touch handler reads that level to decide when to notify
 * OnLevelClickListener and play feedback. A drag moves offset directly, while a tap on a button or
 * a release runs a 260 ms snap animation that settles offset on a stop and reports the level when
 * it ends. setCurrentLevel places the knob from outside without reporting. The velocity tracker
 * and sound pool follow attach and detach.
 */
package com.meizu.flyme.toolbox.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.util.ThreadUtils;
import com.meizu.flyme.toolbox.util.DeviceModelUtil;

public class FlashLightView extends View {

    // Geometry constants (in pixels after dp conversion)
    private int halfWidth = (int) dpToPx(60);
    /**
     * Field initializers run after the View constructor returns, so dpToPx can already reach
     * getResources here. Each button and the knob measure 2*halfWidth by 2*halfHeight, 120 dp by
     * 164 dp, while stops are only 55 dp apart, so neighbouring buttons overlap and draw order
     * decides which one shows.
     */
    private int halfHeight = (int) dpToPx(82);
    private int cornerRadius = (int) dpToPx(60);
    private int stepSize = (int) dpToPx(55); // vertical spacing between levels

    private Paint knobPaint;
    private Paint bgPaint;
    private Paint trackPaint;
    private Paint dimDotPaint;
    private Paint litDotPaint;
    private Paint linePaint;
    private Paint textPaint;
    Paint paint = new Paint();
    // Interaction state
    private boolean levelSnapped = true; // waiting for a drag to pass the start threshold
    private boolean isDragging = false; // touch went down on a level outside the knob
    /**
     * Set on each touch-down on the knob and cleared after the first level report of a drag. While
     * it is set, a level change made by a downward or still finger does not re-arm the 50 px
     * threshold.
     */
    private boolean ignoreFirstTouch = true;
    /**
     * Set when performFeedbackStart plays, and cleared by the code paths that play the matching
     * end feedback.
     */
    private boolean pendingSwipeFeedback = false;
    private boolean pendingDragFeedback = false;

    /**
     * Level shown by the knob: -1 is OFF, and 0 to 2 are the buttons labelled 1 to 3. A value of
     * -2 means no level has been drawn or set yet. onDraw rewrites it from offset, so during a
     * drag it trails the knob by one frame.
     */
    private int mCurrentLevel = -2;
    /**
     * Last level reported to the listener or set from outside. Comparing it with mCurrentLevel is
     * how a change is detected.
     */
    private int mPreLevel = -2;
    /**
     * Vertical shift of the knob from the level-0 stop, in px. stepSize is OFF, 0 is level 0,
     * -stepSize is level 1 and -2*stepSize is level 2. Dragging clamps it to that range.
     */
    private int offset;
    private int centerX;
    /**
     * Set in onLayout to two thirds of the way down the view. The level-0 stop and every button
     * position are measured from here.
     */
    private int centerY;

    // Misc
    private VelocityTracker velocityTracker;
    private int lastX, lastY, currentY, deltaY;


    /**
     * Created on attach and released on detach. mSoundId is 0 whenever no sound is loaded, and
     * playFeedbackSound checks for that.
     */
    private SoundPool mSoundPool;
    private int mSoundId;

    private OnLevelClickListener levelListener;
    private boolean mIsAnimPlaying = false;

    /**
     * Receives a level from -1 to 2 on each change during a drag and at the end of every snap
     * animation.
     */
    public interface OnLevelClickListener {
        void levelBtnClickListener(int level);
    }

    public FlashLightView(Context context) {
        super(context);
        initPaints();
    }

    public FlashLightView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FlashLightView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        centerX = getWidth() / 2;
        centerY = getHeight() * 2 / 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLevels(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The movement is added before the switch so that isFlingInRange sees this event's
        // velocity. The tracker comes from initPaints or onAttachedToWindow.
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                // If touch is inside the knob, prepare to track a drag
                if (lastX >= centerX - halfWidth && lastX <= centerX + halfWidth &&
                        lastY >= centerY - halfHeight + offset && lastY <= centerY + halfHeight + offset) {
                    // Stops any snap in progress with its listeners removed, so the drag starts
                    // from where the knob is now and no stale level is reported.
                    cancelSnapAnimation();
                    ignoreFirstTouch = true;
                    levelSnapped = true;
                    isDragging = false;
                } else {
                    // If in column but outside the knob, compute target level directly
                    if (lastX >= centerX - halfWidth && lastX <= centerX + halfWidth) {
                        // These bands use the knob's rest box and ignore offset. With halfHeight
                        // 82 dp and stepSize 55 dp, measured from centerY: 27 to 82 dp below gives
                        // 0, and 82 to 137 dp below gives OFF. Going up, 27 to 82 dp above gives 0
                        // or 1, 82 to 137 dp gives 1, and 137 to 192 dp gives 2. The gap from 27
                        // dp above to 27 dp below falls through to the last branch as 1.
                        if (lastY <= centerY + halfHeight + stepSize && lastY > centerY + halfHeight) {
                            mCurrentLevel = -1; // OFF
                        } else if (lastY <= centerY + halfHeight && lastY > centerY + halfHeight - stepSize) {
                            mCurrentLevel = 0; // lowest
                        } else if (lastY <= centerY - halfHeight + stepSize && lastY > centerY - halfHeight) {
                            mCurrentLevel = (mCurrentLevel < 0) ? 0 : 1;
                        } else if (lastY <= centerY - halfHeight && lastY > centerY - halfHeight - stepSize) {
                            mCurrentLevel = 1;
                        } else if (lastY <= centerY - halfHeight - stepSize && lastY > centerY - halfHeight - stepSize * 2) {
                            mCurrentLevel = 2; // highest
                        } else if (lastY > centerY - halfHeight - stepSize && lastY < centerY + halfHeight) {
                            mCurrentLevel = 1; // middle area
                        }
                        // Marks the gesture as a tap even when y matched no band, in which case
                        // the old level stays. Moves are then ignored, and the release animates to
                        // that level.
                        isDragging = true;
                    } else {
                        // Returning false from ACTION_DOWN means this view gets no further events
                        // of the gesture.
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A tap never drags the knob. A knob drag also stalls while isFlingInRange rejects
                // the direction and position, but lastY keeps following the finger so no jump
                // builds up.
                if (isDragging || !isFlingInRange(event)) {
                    lastY = (int) event.getY();
                    break;
                }
                if (levelSnapped) { // waiting to detect a drag to change level
                    // A start tick that is still pending is closed on the next move, and that move
                    // does not measure the threshold.
                    if (pendingSwipeFeedback) {
                        Log.d("FlashLightView", "onTouchEvent: 1");
                        performFeedbackEnd();
                        pendingSwipeFeedback = false;
                        break;
                    }
                    float dragDistance = Math.abs(event.getY() - lastY);
                    // The finger must move more than 50 px from lastY before the knob follows.
                    // lastY is then reset so those 50 px are not added to offset.
                    if (dragDistance > 50) {
                        levelSnapped = false;  // start tracking offset
                        lastY = (int) event.getY();
                        performFeedbackStart();
                        pendingSwipeFeedback = true;
                    }
                } else { // tracking offset while dragging
                    currentY = (int) event.getY();
                    deltaY = currentY - lastY;
                    offset += deltaY;
                    if (offset >= stepSize) { // reached OFF snap
                        if (pendingSwipeFeedback) {
                            Log.d("FlashLightView", "onTouchEvent: 2");
                            performFeedbackEnd();
                            pendingSwipeFeedback = false;
                        }
                        // Clamped so the knob never passes OFF below or level 2 above. For
                        // example, with stepSize 165 px, an offset of 200 becomes 165.
                        offset = stepSize;
                    } else if (offset <= -stepSize * 2) { // limit to level 3
                        offset = -stepSize * 2;
                    }
                    lastY = currentY;
                    // A negative deltaY means the finger moved up, toward higher levels.
                    if (deltaY < 0) {
                        if (mCurrentLevel != mPreLevel && pendingSwipeFeedback) {
                            Log.d("FlashLightView", "onTouchEvent: 3");
                            performFeedbackEnd();
                            pendingSwipeFeedback = false;
                        }
                    }
                    // mCurrentLevel here was set by the last onDraw, so a change shows up on the
                    // move after the knob crosses a stop. Without a listener nothing is reported
                    // and mPreLevel keeps its value.
                    if (mCurrentLevel != mPreLevel && levelListener != null) {
                        mPreLevel = mCurrentLevel;
                        levelListener.levelBtnClickListener(mCurrentLevel); // notify controller
                        // Re-arming levelSnapped makes the next level need another 50 px start.
                        // The first report after a knob touch skips this unless the finger is
                        // moving up.
                        if (!ignoreFirstTouch || deltaY < 0) {
                            levelSnapped = true; // ready for next drag
                        }
                        ignoreFirstTouch = false;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.clear();
                // A tap animates to its band's level, and a drag snaps to the nearest stop.
                animateOffset(isDragging);
                isDragging = false;
                levelSnapped = true; // reset for next gesture
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel settles a dragged knob like a release, so it does not stay between
                // levels. A cancelled tap is not applied.
                velocityTracker.clear();
                if (!isDragging) {
                    animateOffset(false);
                }
                isDragging = false;
                levelSnapped = true;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Determine if current drag should start a level change animation.
     */
    private boolean isFlingInRange(MotionEvent event) {
        int eventY = (int) event.getY();
        // Passes when moving down with y at least 2*stepSize from the view top, or when moving up
        // with y no lower than one step under the knob's rest bottom. Zero velocity always fails.
        int allowRange = stepSize * 2;
        int allowRangeHigh = centerY + halfHeight;
        allowRangeHigh += stepSize;
        // Velocity is in px per second.
        velocityTracker.computeCurrentVelocity(1000);
        float yVelocity = velocityTracker.getYVelocity();
        return (yVelocity > 0 && eventY >= allowRange) || (yVelocity < 0 && eventY <= allowRangeHigh);
    }

    /**
     * External setter for the current level. Moves the knob to it without animation.
     */
    public void setCurrentLevel(int level) {
        // Setting mPreLevel as well keeps this change from being reported by the next move or
        // snap.
        mCurrentLevel = level;
        mPreLevel = level;
        // Levels outside -1 to 2 leave offset where it is, though mCurrentLevel keeps the value
        // until the next draw.
        switch (mCurrentLevel) {
            case -1:
                offset = stepSize;
                break;
            case 0:
                offset = 0;
                break;
            case 1:
                offset = -stepSize;
                break;
            case 2:
                offset = -stepSize * 2;
                break;
        }
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    private void syncLevelFromOffset() {
        // Only exact stop offsets change the level, so frames between stops keep the previous one.
        if (offset == stepSize) {
            mCurrentLevel = -1;
        } else if (offset == 0) {
            mCurrentLevel = 0;
        } else if (offset == -stepSize) {
            mCurrentLevel = 1;
        } else if (offset == -stepSize * 2) {
            mCurrentLevel = 2;
        }
    }

    public int getCurrentLevel() {
        return mCurrentLevel;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("FlashLightView", "onAttachedToWindow: mSoundPool=" + mSoundPool);
        // Obtained again here because onDetachedFromWindow recycles it, so a re-attached view
        // still has a tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (mSoundPool == null) {
            mSoundPool = new SoundPool.Builder().build();
            mSoundId = mSoundPool.load(getContext(), R.raw.f, 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("FlashLightView", "onDetachedFromWindow: mSoundPool=" + mSoundPool);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            // Zeroing mSoundId makes any queued playFeedbackSound task skip the play call.
            mSoundId = 0;
            mSoundPool = null;
        }
    }

    /**
     * Draw the column of level buttons with the moving visual knob.
     *
     * @param canvas canvas
     */
    private void drawLevels(Canvas canvas) {
        // The band that offset falls in picks which button is drawn last, on top of its
        // overlapping neighbours, and which level drawLevelIndicator records. A knob between two
        // stops counts as the stop nearer OFF.
        if (offset < (stepSize) && offset >= 0) {
            // Range: levels are arranged top-to-bottom by color intensity
            drawButton(canvas, "3", (stepSize) * -2, 0xFF626470, false);
            drawButton(canvas, "2", -stepSize, 0xFF51535E, false);
            drawButton(canvas, "1", 0, 0xFF3E3F4B, false);
            drawButton(canvas, null, stepSize, 0xFF2D2E39, true);
            // Only an offset of exactly 0 is level 0 here. For example, an offset of 10 gives OFF.
            drawLevelIndicator(canvas, offset, offset <= 0 ? 0 : -1);
        } else if (offset < 0 && offset >= (-stepSize)) {
            drawButton(canvas, "3", (stepSize) * -2, 0xFF626470, false);
            drawButton(canvas, "2", -stepSize, 0xFF51535E, false);
            drawButton(canvas, null, stepSize, 0xFF2D2E39, true);
            drawButton(canvas, "1", 0, 0xFF3E3F4B, false);
            // An offset of -stepSize is level 1, and anything between 0 and that stays level 0.
            drawLevelIndicator(canvas, offset, offset <= (-stepSize) ? 1 : 0);
        } else if ((offset < -stepSize) && offset >= (-stepSize) * 2) {
            drawButton(canvas, "3", (stepSize) * -2, 0xFF626470, false);
            drawButton(canvas, null, stepSize, 0xFF2D2E39, true);
            drawButton(canvas, "1", 0, 0xFF3E3F4B, false);
            drawButton(canvas, "2", -stepSize, 0xFF51535E, false);
            // Only the level-2 stop itself counts as 2. Between the two upper stops the level is
            // 1.
            drawLevelIndicator(canvas, offset, offset <= (-stepSize) * 2 ? 2 : 1);
        } else {
            drawButton(canvas, "3", (stepSize) * -2, 0xFF626470, false);
            drawButton(canvas, "2", -stepSize, 0xFF51535E, false);
            drawButton(canvas, "1", 0, 0xFF3E3F4B, false);
            drawButton(canvas, null, stepSize, 0xFF2D2E39, true);
            // Covers an offset of stepSize or more, or one below -2*stepSize. It also writes -1
            // into mCurrentLevel before the call, which sets the same value again.
            drawLevelIndicator(canvas, offset, mCurrentLevel = -1);
        }
    }

    /**
     * Animate the knob to its target offset.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateOffset(boolean needSameLevel) {
        cancelSnapAnimation();
        // Animates from the current offset to a stop: the current level's stop for a tap, or the
        // snap target for a release.
        ValueAnimator animator = ValueAnimator.ofInt(offset,
                needSameLevel ? getCurrentLevelY() : computeTargetOffset());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves the knob, and syncLevelFromOffset sets the level once the knob
                // lands exactly on a stop.
                offset = (int) animation.getAnimatedValue();
                syncLevelFromOffset();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("FlashLightView", "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("FlashLightView", "onAnimationEnd: mPreLevel=" + mPreLevel + " mCurrentLevel=" + mCurrentLevel);
                // Without a listener, nothing is reported or played when the animation ends.
                if (levelListener != null) {
                    if (pendingSwipeFeedback || mPreLevel != mCurrentLevel) {
                        Log.d("FlashLightView", "onAnimationEnd:performFeedbackEnd mPreLevel=" + mPreLevel + " mCurrentLevel=" + mCurrentLevel);
                        // End feedback is skipped when both the previous and the current level are
                        // 2.
                        if (!(mPreLevel == 2 && mCurrentLevel == 2)) {
                            performFeedbackEnd();
                        }
                        pendingSwipeFeedback = false;
                    }
                    mPreLevel = mCurrentLevel;
                    // Reported on every completed snap, even when the level did not change.
                    levelListener.levelBtnClickListener(mCurrentLevel);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("FlashLightView", "onAnimationCancel: ");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.d("FlashLightView", "onAnimationRepeat: ");
            }
        });
        // Runs for 260 ms on an ease-in-out path curve.
        animator.setDuration(260);
        animator.setInterpolator(new PathInterpolator(0.6f, 0f, 0.2f, 1f));
        animator.start();
        // Kept so that a new touch or a new snap can cancel it.
        snapAnimator = animator;
    }

    private ValueAnimator snapAnimator;

    private void cancelSnapAnimation() {
        if (snapAnimator != null) {
            // ValueAnimator.cancel also calls onAnimationEnd, so the listeners are removed first.
            // This keeps a cancelled snap from reporting a level or playing feedback.
            snapAnimator.removeAllListeners();
            snapAnimator.removeAllUpdateListeners();
            snapAnimator.cancel();
            snapAnimator = null;
        }
    }

    /**
     * Compute the snap target offset from the current level and offset.
     */
    private int computeTargetOffset() {
        // Rounds offset to a stop using the level from the last draw. With stepSize 55: OFF goes
        // to 0 when offset is below 27, otherwise back to 55. Level 0 goes to -55 below -27,
        // otherwise to 0. Levels 1 and 2 go to -110 at or below -82, otherwise to -55. A level of
        // -2 yields 0.
        int target = 0;
        if (mCurrentLevel == -1) {
            target = (offset < stepSize / 2) ? 0 : stepSize;
        } else if (mCurrentLevel == 0) {
            target = (offset < -(stepSize / 2)) ? -stepSize : 0;
        } else if (mCurrentLevel == 1) {
            target = (offset <= -stepSize - stepSize / 2) ? -stepSize * 2 : -stepSize;
        } else if (mCurrentLevel == 2) {
            target = (offset <= -stepSize - stepSize / 2) ? -stepSize * 2 : -stepSize;
        }
        return target;
    }

    /**
     * Resolve a visual Y position for the given discrete level.
     */
    private int getCurrentLevelY() {
        // Maps a level to its stop the same way setCurrentLevel does. A level of -2, or any other
        // value, gives 0, the level-0 stop.
        int targetY = 0;
        if (mCurrentLevel == -1) {
            targetY = 0 + stepSize;
        } else if (mCurrentLevel == 0) {
            targetY = 0;
        } else if (mCurrentLevel == 1) {
            targetY = 0 + (-stepSize);
        } else if (mCurrentLevel == 2) {
            targetY = 0 + -stepSize * 2;
        }
        return targetY;
    }

    private void initPaints() {
        // Obtained here so that onTouchEvent has a tracker from construction on.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Knob paint
        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setStyle(Paint.Style.FILL);
        // Selected level background
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        // Level buttons
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.FILL);
        // Dots and line
        dimDotPaint = new Paint();
        dimDotPaint.setColor(0xFF46474F);
        dimDotPaint.setAntiAlias(true);
        litDotPaint = new Paint();
        litDotPaint.setColor(0xFFD6262D);
        litDotPaint.setAntiAlias(true);
        linePaint = new Paint();
        linePaint.setColor(0xFF46474F);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(5);

        textPaint = new Paint();
        textPaint.setColor(0xB3FFFFFF);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(42);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The knob starts on the OFF stop.
        offset = stepSize;
    }

    public void setOnSwitchClickListener(OnLevelClickListener switchListener) {
        this.levelListener = switchListener;
    }

    /**
     * Draw the row button background and labels at a Y offset from the center.
     *
     * @param canvas   canvas
     * @param text     text to display
     * @param centerY  vertical offset from the center
     * @param bgColor  bg color
     * @param showText whether to draw the OFF label
     */
    private void drawButton(Canvas canvas, String text, int centerY, int bgColor, boolean showText) {
        // The parameter centerY is an offset added to the field this.centerY, and the box has the
        // knob's size.
        RectF rect = new RectF();
        rect.set(this.centerX - halfWidth, this.centerY - halfHeight + centerY,
                this.centerX + halfWidth, this.centerY + halfHeight + centerY);
        trackPaint.setColor(bgColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, trackPaint);
        if (!TextUtils.isEmpty(text)) {
            // A non-empty label is drawn twice, once near the top and once near the bottom of its
            // box.
            canvas.drawText(text, this.centerX, this.centerY - halfHeight / 2 + centerY, textPaint);
            canvas.drawText(text, this.centerX, this.centerY + halfHeight - halfWidth / 2 + centerY, textPaint);
        }
        if (showText) {
            // With the OFF button's offset of stepSize, the label sits halfHeight plus half a step
            // below centerY.
            canvas.drawText("OFF", this.centerX, this.centerY + halfHeight + centerY / 2, textPaint);
        }
    }

    /**
     * Draw the moving knob that reflects the current level position.
     *
     * @param canvas   canvas
     * @param centerY  vertical offset from the center
     * @param tempLevel level
     */
    private void drawLevelIndicator(Canvas canvas, int centerY, int tempLevel) {
        // Drawing is where the level is decided: this write is what the touch handler and
        // computeTargetOffset read.
        mCurrentLevel = tempLevel;
        // The first draw seeds mPreLevel, so the initial level is not treated as a change.
        if (mPreLevel == -2) {
            mPreLevel = tempLevel;
        }
        // Knob gradient fill
        int startColor = 0xFF6E707D;
        int centerColor = 0xFF767884;
        // A new gradient is built on each draw, spanning the knob's box at its current offset.
        Shader gradient = new LinearGradient(centerX - halfWidth, this.centerY - halfHeight + centerY,
                this.centerX + halfWidth, this.centerY + halfHeight + centerY,
                new int[]{startColor, centerColor}, null, Shader.TileMode.REPEAT);
        knobPaint.setShader(gradient);
        RectF sliderRect = new RectF();
        sliderRect.set(this.centerX - halfWidth, this.centerY - halfHeight + centerY,
                this.centerX + halfWidth, this.centerY + halfHeight + centerY);
        // The knob's rim takes the same colour as the button for that level. A level outside -1 to
        // 2 gives colour 0.
        bgPaint.setColor(colorForLevel(tempLevel));
        canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, bgPaint);
        // Inner knob area
        RectF sliderRect1 = new RectF();
        // Inset by 5 dp on each side so the rim shows around the gradient face.
        sliderRect1.set(this.centerX - halfWidth + dpToPx(5), this.centerY + -halfHeight + centerY + dpToPx(5),
                this.centerX + halfWidth - dpToPx(5), this.centerY + halfHeight + centerY - dpToPx(5));
        canvas.drawRoundRect(sliderRect1, cornerRadius, cornerRadius, knobPaint);
        // Level indicator dots
        canvas.drawCircle(this.centerX - halfWidth / 4, this.centerY - halfHeight / 3 + centerY, 7.5f, tempLevel >= 0 ? litDotPaint : dimDotPaint);
        canvas.drawCircle(this.centerX, this.centerY - halfHeight / 3 + centerY, 7.5f, tempLevel >= 1 ? litDotPaint : dimDotPaint);
        canvas.drawCircle(this.centerX + halfWidth / 4, this.centerY - halfHeight / 3 + centerY, 7.5f, tempLevel == 2 ? litDotPaint : dimDotPaint);
        // Level tick lines
        canvas.drawLine(this.centerX - halfWidth / 4, this.centerY + 10 + centerY, this.centerX + halfWidth / 4, this.centerY + 10 + centerY, linePaint);
        canvas.drawLine(this.centerX - halfWidth / 4, this.centerY + 30 + centerY, this.centerX + halfWidth / 4, this.centerY + 30 + centerY, linePaint);
        canvas.drawLine(this.centerX - halfWidth / 4, this.centerY + 50 + centerY, this.centerX + halfWidth / 4, this.centerY + 50 + centerY, linePaint);
    }

    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void performFeedbackEnd() {
        // The custom effect id is used only where DeviceModelUtil reports support. Otherwise a
        // long-press haptic plays that ignores the global haptic setting.
        if (DeviceModelUtil.isCustomHapticSupported()) {
            // Device-specific haptic feedback id
            performHapticFeedback(31015);
        } else {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        // Only the end feedback plays the sound.
        playFeedbackSound();
    }

    private void performFeedbackStart() {
        Log.d("FlashLightView", "performFeedbackStart: ");
        if (DeviceModelUtil.isCustomHapticSupported()) {
            // Device-specific haptic feedback id
            performHapticFeedback(22140);
        } else {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void playFeedbackSound() {
        if (mSoundPool == null) {
            return;
        }
        // The pool is captured now, so a detach that nulls mSoundPool does not affect a queued
        // task. mSoundId is read when the task runs, and any exception from play is dropped.
        final SoundPool pool = mSoundPool;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSoundId != 0) {
                        pool.play(mSoundId, 1.0f, 1.0f, 0, 0, 1);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        });
    }

    /**
     * Uses the same colours drawButton uses for the button at each level's stop, so the rim
     * matches the button underneath it.
     */
    private int colorForLevel(int tempLevel) {
        int color = 0;
        switch (tempLevel) {
            case -1:
                color = 0xFF2D2E39;
                break;
            case 0:
                color = 0xFF3E3F4B;
                break;
            case 1:
                color = 0xFF51535E;
                break;
            case 2:
                color = 0xFF626470;
                break;
        }
        return color;
    }
}
