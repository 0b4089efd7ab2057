/*
 * A vertical level switch for a flashlight, drawn as a custom View. It paints a column of
 * overlapping rounded slots: an OFF slot, numbered slots 1 to 3 (or a single "ON" slot on two
 * models), and in the classic layout an extra tag slot under OFF. A movable button sits over them.
 * Taps and drags become a level from -1 to 3, which an animator settles into a slot and reports
 * through OnSwitchClickListener, with haptics and a click sound. buttonOffsetY and mCurrentLevel
 * are shared by drawing, touch handling and the animator; during a drag, onDraw is what turns the
 * offset into the level.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.annotation.Nullable;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.util.ThreadUtils;

import app.device.DeviceUtils;
import app.device.ProductUtil;

public class FlashLightView extends View {

    private static final String TAG = "FlashLightView";

    /**
     * Vertical shift of the button from the level-1 slot, in pixels, positive downwards; the slots
     * sit at 2·stepOffset (-1), stepOffset (0), 0 (1), -stepOffset (2) and -2·stepOffset (3), and
     * drags clamp it to [-2·stepOffset, maxButtonOffset].
     */
    private int buttonOffsetY;
    /**
     * Both centre values stay 0 until onLayout runs, so drawing and hit tests before the first
     * layout work around the top-left corner.
     */
    private int centerX;
    private int centerY;
    /**
     * Half width, half height and corner radius of every slot and of the button, in pixels. Two
     * half heights exceed one stepOffset, so neighbouring slots overlap.
     */
    private int halfButtonWidth;
    private int halfButtonHeight;
    private int cornerRadius;
    private Paint strokePaint;
    private Paint bodyPaint;
    private Paint buttonPaint;
    private Paint dotOffPaint;
    private Paint dotOnPaint;
    private Paint tickPaint;
    /**
     * Pixel distance between neighbouring slots; useLargeLayout replaces it with 55 dp.
     */
    private int stepOffset;
    private Paint labelPaint;
    private int labelInset;
    /**
     * Lowest offset a drag may reach. It is two steps (the tag slot) in the classic layout and one
     * step (OFF) in the switch layout.
     */
    private int maxButtonOffset;
    private VelocityTracker mVelocityTracker;
    private int indicatorInset;
    private int tagWidth;
    private int tagHeight;
    private OnSwitchClickListener mOnSwitchClickListener;
    /**
     * Last pointer Y seen while dragging; the delta from mTouchDownY is what moves the button.
     */
    private int mTouchMoveY;
    /**
     * While true, a drag is inside its dead zone: the button does not follow the finger until it
     * has travelled more than 52 px.
     */
    private boolean firstMove = true;
    /**
     * True when the gesture began as a tap outside the button, whose position already chose the
     * level. False for a drag on the button, whose level is derived from the offset at draw time.
     */
    private boolean isLevelMove = false;
    /**
     * Stays true until the first level change reported during a drag; it decides whether that
     * change re-arms the dead zone.
     */
    private boolean isClick = true;
    private boolean isAnimating = false;
    /**
     * Set when the start haptic fires and cleared when the matching tick plays, so each start is
     * paired with at most one tick.
     */
    private boolean isPendingSensation = false;
    /**
     * Level shown by the button: -1 to 3, with -2 meaning nothing has been drawn or set yet.
     */
    private int mCurrentLevel = -2;
    /**
     * Level last sent to the listener (or set via setCurrentLevel); comparing it with
     * mCurrentLevel detects a change.
     */
    private int mPreLevel = -2;
    private boolean isDragEnabled = false;
    private int mTouchMoveDeltaY;
    private SoundPool mSoundPool;
    private int mSoundId;
    private int mTouchDownX;
    /**
     * Starts at the ACTION_DOWN position but is moved to the latest pointer Y on each move, so it
     * holds the previous sample rather than the original touch.
     */
    private int mTouchDownY;
    Paint paint1 = new Paint();
    /**
     * True only between a tap outside the button and the next move, up or cancel; setIndicatorMode
     * skips redraws in mode 2 while it is set.
     */
    boolean isTouch = false;
    private Paint shaderPaint = new Paint();
    /**
     * Colour of the bar drawn on the button at level -1.
     */
    private int mTagColor = 0xFF6E707D;
    /**
     * Indicator mode stored by setIndicatorMode; mode 2 lets drawSwitchButton replace mTagColor.
     */
    int mTagStatus = 1;

    /**
     * Sizes are given in dp and converted once here, so they follow the display density.
     * initPaints runs after all field initialisers, which means the useLayout it may set is not
     * reset afterwards.
     */
    public FlashLightView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        halfButtonWidth = (int) dpToPx(53);
        halfButtonHeight = (int) dpToPx(77);
        cornerRadius = (int) dpToPx(60);
        stepOffset = (int) dpToPx(53);
        labelInset = (int) dpToPx(2);
        // Two steps down reaches the tag slot of the classic layout; initPaints or useLargeLayout
        // narrow this to one step for the switch layout.
        maxButtonOffset = stepOffset * 2;
        indicatorInset = (int) dpToPx(10);
        tagWidth = (int) dpToPx(28);
        tagHeight = (int) dpToPx(6);
        initPaints();
    }

    /**
     * Maps mCurrentLevel to its slot offset. For example, level 2 gives -stepOffset. The unset
     * value -2 and any unknown level fall back to 0, the level-1 slot.
     */
    private int getCurrentLevelY() {
        if (mCurrentLevel == -1) {
            return stepOffset * 2;
        }
        if (mCurrentLevel == 0) {
            return stepOffset;
        }
        if (mCurrentLevel == 1) {
            return 0;
        }
        if (mCurrentLevel == 2) {
            return -stepOffset;
        }

        if (mCurrentLevel == 3) {
            return -stepOffset * 2;
        }
        return 0;
    }

    /**
     * Rounds a released drag to the nearest slot, starting from the level the last draw derived.
     * Each test sits half a step (integer halved) between that level's slot and the next one. With
     * stepOffset 53 and level 0 (offset in (0, 53]), an offset of 30 is ≥ 26 and snaps to 53
     * (OFF), while 20 snaps to 0 (level 1). Levels 2 and 3 share one rule: at or beyond -79 they
     * go to -106, otherwise to -53.
     */
    private int computeSnapOffset() {
        if (mCurrentLevel == -1) {
            return (buttonOffsetY >= stepOffset + stepOffset / 2) ? stepOffset * 2 : stepOffset;
        }
        if (mCurrentLevel == 0) {
            return (buttonOffsetY >= stepOffset / 2) ? stepOffset : 0;
        }
        if (mCurrentLevel == 1) {
            return (buttonOffsetY < -(stepOffset / 2)) ? -stepOffset : 0;
        }
        if (mCurrentLevel == 2) {
            return (buttonOffsetY <= -stepOffset - stepOffset / 2) ? stepOffset * -2 : -stepOffset;
        }

        if (mCurrentLevel == 3) {
            return (buttonOffsetY <= -stepOffset - stepOffset / 2) ? stepOffset * -2 : -stepOffset;
        }
        return 0;
    }

    /**
     * Decides whether a move should drive the button. A downward move counts once the pointer is
     * at least two steps from the view's top. An upward move counts while the pointer is no lower
     * than the bottom of the OFF slot.
     */
    private boolean isFlingGesture(MotionEvent event) {
        int y = (int) event.getY();
        // Velocity in pixels per second, taken from every event added in onTouchEvent since the
        // last clear.
        mVelocityTracker.computeCurrentVelocity(1000);
        float yVelocity = mVelocityTracker.getYVelocity();
        int topLimit = centerY + halfButtonHeight + stepOffset;
        // && binds tighter than ||, so each direction is paired only with its own position limit.
        return yVelocity > 0 && y >= stepOffset * 2 || yVelocity < 0 && y <= topLimit;
    }

    /**
     * Classic layout: draws all five slots plus the button, and picks the level the button shows
     * from the range its offset is in.
     */
    private void drawClassicLayout(Canvas canvas) {
        // Slot rectangles overlap, and each one's labels are drawn right after its rectangle, so
        // later slots hide earlier labels. In every branch the slot at the lower edge of the
        // button's range (the larger offset) is painted last, and the button goes on top of
        // everything. An offset strictly between two slots takes the lower-on-screen slot's level.
        // For example, offset 20 with step 53 shows level 0, and only exactly 0 shows 1.
        if (buttonOffsetY < stepOffset * 2 && buttonOffsetY >= stepOffset) {
            //绘制档位
            drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
            drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
            drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
            drawLevelSegment(canvas, "tag_minus_one", stepOffset * 2, 0xFF171717, false);
            //绘制滑块button
            drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= stepOffset ? 0 : -1);
        } else if (buttonOffsetY < stepOffset && buttonOffsetY >= 0) {
            drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
            drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
            drawLevelSegment(canvas, "tag_minus_one", stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
            drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= 0 ? 1 : 0);
        } else if (buttonOffsetY < 0 && buttonOffsetY >= -stepOffset) {
            //绘制档位
            drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
            drawLevelSegment(canvas, "tag_minus_one", stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
            drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
            //绘制滑块button
            drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= -stepOffset ? 2 : 1);
        } else if (buttonOffsetY < -stepOffset && buttonOffsetY >= -stepOffset * 2) {
            //绘制档位
            drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, "tag_minus_one", stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
            drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
            drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
            //绘制滑块button
            drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= -stepOffset * 2 ? 3 : 2);
        } else {
            //绘制档位
            drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
            drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
            drawLevelSegment(canvas, "tag_minus_one", stepOffset * 2, 0xFF171717, false);
            drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
            // Reached for offsets of two steps or more, which is the tag slot, so the button shows
            // level -1.
            drawSwitchButton(canvas, buttonOffsetY, -1);
        }
    }

    /**
     * Draws one slot rectangle centred on the level-1 position shifted by offsetY, filled with
     * colour seg. Labels come from text, and "OFF" is added when showHandle is set.
     */
    private void drawLevelSegment(Canvas canvas, String text, int offsetY, int seg, boolean showHandle) {
        RectF rectF = new RectF();
        rectF.set(centerX - halfButtonWidth, centerY - halfButtonHeight + offsetY, centerX + halfButtonWidth, centerY + halfButtonHeight + offsetY);

        buttonPaint.setColor(seg);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, buttonPaint);

        // The tag slot gets only a short blue-to-green gradient bar, 12 dp above the slot's lower
        // label line and 3 dp narrower on each side than tagWidth, and no text.
        if ("tag_minus_one".equals(text)) {
            int[] gradientColors = new int[]{Color.parseColor("#268AFF"), Color.parseColor("#34FF85")};
            float top = centerY + halfButtonHeight - halfButtonWidth / 2 + offsetY;
            float bottom = top + tagHeight;
            LinearGradient shader = new LinearGradient(centerX - tagWidth / 2, top, centerX + tagWidth / 2,
                bottom, gradientColors, null, Shader.TileMode.CLAMP);
            shaderPaint.setShader(shader);
            canvas.drawRoundRect(centerX - tagWidth / 2 + dpToPx(3), top - dpToPx(12), centerX + tagWidth / 2 - dpToPx(3), bottom - dpToPx(12),
                90, 90, shaderPaint);
            return;
        }

        // A label is drawn twice, once in the upper half and once near the lower edge of the slot,
        // and each copy is nudged inwards by labelInset.
        if (!TextUtils.isEmpty(text)) {
            canvas.drawText(text, centerX, centerY - halfButtonHeight/2 + offsetY + labelInset, labelPaint);
            canvas.drawText(text, centerX, centerY + halfButtonHeight - halfButtonWidth/2 + offsetY - labelInset, labelPaint);
        }

        if (showHandle) {
            canvas.drawText("OFF", centerX, centerY - halfButtonHeight/2 + offsetY + labelInset, labelPaint);
            canvas.drawText("OFF", centerX, centerY + halfButtonHeight + offsetY/2 + labelInset, labelPaint);
        }
    }

    /**
     * Switch layout (useLayout) has no tag slot. The two models checked through DeviceUtils show
     * only "ON" and OFF. Other devices show three numbered slots over OFF, reordered by range like
     * the classic layout.
     */
    private void drawSwitchLayout(Canvas canvas) {
        if (buttonOffsetY < stepOffset && buttonOffsetY >= 0) {
            // With two slots, any offset in [0, stepOffset) shows level 1, so the button never
            // shows a level between ON and OFF.
            if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
                //绘制2个档位，从上到下
                drawLevelSegment(canvas, "ON", 0, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                drawSwitchButton(canvas, buttonOffsetY, 1);
            } else {
                //绘制3个档位，从上到下
                drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
                drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
                drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                //绘制滑块button
                drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= 0 ? 1 : 0);
            }
        } else if (buttonOffsetY < 0 && buttonOffsetY >= -stepOffset) {
            if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
                //绘制2个档位，从上到下
                drawLevelSegment(canvas, "ON", 0, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                // Offsets above the ON slot are drawn at offset 0, so the button never appears
                // above ON on these models even though buttonOffsetY may be negative.
                drawSwitchButton(canvas, 0, 1);
            } else {
                //绘制3个档位
                drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
                drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
                //绘制滑块button
                drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= -stepOffset ? 2 : 1);
            }
        } else if (buttonOffsetY < -stepOffset && buttonOffsetY >= -stepOffset * 2) {
            if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
                //绘制2个档位，从上到下
                drawLevelSegment(canvas, "ON", 0, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                drawSwitchButton(canvas, 0, 1);
            } else {
                //绘制3个档位
                drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
                drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
                //绘制滑块button
                drawSwitchButton(canvas, buttonOffsetY, buttonOffsetY <= -stepOffset * 2 ? 3 : 2);
            }
        } else {
            // Offsets of one step or more, i.e. the OFF slot, which is as low as maxButtonOffset
            // allows here.
            if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
                //绘制2个档位，从上到下
                drawLevelSegment(canvas, "ON", 0, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                drawSwitchButton(canvas, buttonOffsetY, 0);
            } else {
                //绘制3个档位，从上到下
                drawLevelSegment(canvas, "3", -stepOffset * 2, 0xFF171717, false);
                drawLevelSegment(canvas, "2", -stepOffset, 0xFF171717, false);
                drawLevelSegment(canvas, "1", 0, 0xFF171717, false);
                drawLevelSegment(canvas, null, stepOffset, 0xFF171717, true);
                drawSwitchButton(canvas, buttonOffsetY, 0);
            }
        }
    }

    /**
     * Paints the button at the given offset and, unless a tap chose the level, stores level into
     * mCurrentLevel. That makes drawing the step that turns a dragged offset into a level, which
     * the next ACTION_MOVE and computeSnapOffset read.
     */
    private void drawSwitchButton(Canvas canvas, int buttonOffsetY, int level) {
        // A tapped level is kept as chosen, because during the snap animation the offset passes
        // through other ranges.
        if (!isLevelMove) {
            mCurrentLevel = level;
        }

        // In mode 2, any draw away from level -1 replaces the caller's colour with the button
        // colour. The replacement persists until setIndicatorMode is called again.
        if (mCurrentLevel != -1 && mTagStatus == 2) {
            int TAG_COLOR = 0xFF313235;
            this.mTagColor = TAG_COLOR;
        }

        // The first draw seeds mPreLevel, so the starting level is not later reported as a change.
        if (mPreLevel == -2) {
            mPreLevel = level;
        }

        // Both gradient stops are the same colour, so the shader fills evenly; it is rebuilt each
        // draw because its bounds follow the offset.
        LinearGradient gradient =
            new LinearGradient(centerX - halfButtonWidth, centerY - halfButtonHeight + buttonOffsetY,
                centerX + halfButtonWidth, centerY + halfButtonHeight + buttonOffsetY,
                new int[]{0xFF313235, 0xFF313235}, null, Shader.TileMode.REPEAT);
        strokePaint.setShader(gradient);

        RectF bodyRect = new RectF();
        bodyRect.set(centerX - halfButtonWidth, centerY - halfButtonHeight + buttonOffsetY,
            centerX + halfButtonWidth, centerY + halfButtonHeight + buttonOffsetY);
        //主球体
        bodyPaint.setColor(colorForLevel(level));
        canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, bodyPaint);

        // The second rectangle repeats the body's bounds with strokePaint, whose style is FILL, so
        // it paints over the whole body.
        RectF rectF = new RectF();
        rectF.set(centerX - halfButtonWidth, centerY - halfButtonHeight + buttonOffsetY,
            centerX + halfButtonWidth, centerY + halfButtonHeight + buttonOffsetY);
        //外圆环
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint);

        // At level -1 the button carries a bar in mTagColor. At other levels it carries a dot that
        // is red for levels 1 and up and dark for 0.
        if (mCurrentLevel == -1) {
            //tag
            float cx = centerX;
            float cy = centerY - halfButtonHeight / 3 + buttonOffsetY;
            tagPaint.setColor(mTagColor);
            canvas.drawRoundRect(cx - tagWidth / 2, cy, cx + tagWidth / 2, cy + tagHeight, 90, 90, tagPaint);
        } else {
            //dot
            float cx = centerX;
            float cy = centerY - halfButtonHeight / 3 + buttonOffsetY - dpToPx(5);
            // The radius is 20 raw pixels, not dp, so the dot's size varies with screen density.
            canvas.drawCircle(cx, cy, 20, level >= 1 ? dotOnPaint : dotOffPaint);
        }

        //divider
        canvas.drawLine(centerX - halfButtonWidth / 4, centerY + 10 + buttonOffsetY + dpToPx(3),
            centerX + halfButtonWidth / 4, centerY + 10 + buttonOffsetY + dpToPx(3), tickPaint);
        canvas.drawLine(centerX - halfButtonWidth / 4, centerY + 30 + buttonOffsetY + dpToPx(9),
            centerX + halfButtonWidth / 4, centerY + 30 + buttonOffsetY + dpToPx(9), tickPaint);
        canvas.drawLine(centerX - halfButtonWidth / 4, centerY + 50 + buttonOffsetY + dpToPx(14),
            centerX + halfButtonWidth / 4, centerY + 50 + buttonOffsetY + dpToPx(14), tickPaint);
    }

    /**
     * Every level from -1 to 3 gets the same opaque dark colour; any other value, including the
     * unset -2, draws a transparent body.
     */
    private int colorForLevel(int level) {
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 0:
            case -1:
                return 0xFF171717;
            default:
                return 0x00000000;
        }
    }

    /**
     * Creates the paints and the velocity tracker and puts the button on the OFF slot (level 0).
     */
    private void initPaints() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        // ProductUtil.isHqChannel() switches on the switch layout before maxButtonOffset is fixed
        // below.
        if (ProductUtil.isHqChannel()) {
            useLayout = true;
        }

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL);

        bodyPaint = new Paint();
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStyle(Paint.Style.FILL);

        buttonPaint = new Paint();
        buttonPaint.setAntiAlias(true);
        buttonPaint.setStyle(Paint.Style.FILL);

        dotOffPaint = new Paint();
        dotOffPaint.setColor(0xFF171717);
        dotOffPaint.setAntiAlias(true);

        dotOnPaint = new Paint();
        dotOnPaint.setColor(0xFFBA1A1A);
        dotOnPaint.setAntiAlias(true);

        tickPaint = new Paint();
        tickPaint.setColor(0xFF252525);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(dpToPx(3));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setColor(0x4DFFFFFF);
        labelPaint.setFakeBoldText(true);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(dpToPx(16));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // The starting offset of one step is the OFF slot.
        buttonOffsetY = stepOffset;
        // In the switch layout the button may not be dragged below OFF, since it has no tag slot.
        if (useLayout) {
            maxButtonOffset = buttonOffsetY;
        }
    }

    /**
     * Returns -2 before the first draw or setCurrentLevel.
     */
    public int getCurrentLevel() {
        return mCurrentLevel;
    }

    /**
     * Time of the last tick, from the elapsed-realtime clock, used to throttle ticks.
     */
    private long lastHapticTime = 0;

    /**
     * Gives one tick of haptic feedback plus the click sound. Calls within 30 ms of the previous
     * one are dropped, so quick level crossings do not stack vibrations.
     */
    private void performHapticTick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastHapticTime < 30) {
            return;
        }
        lastHapticTime = now;

        // Devices that pass isLwFeedbackModel get a device-specific feedback constant; others get
        // LONG_PRESS, which still fires when the system setting is off.
        if (DeviceUtils.isLwFeedbackModel()) {
            performHapticFeedback(31015);
        } else {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        playClickSound();
    }

    /**
     * Haptic feedback for the moment a drag leaves its dead zone. Unlike the tick it has no
     * throttle and no sound.
     */
    private void performHapticStart() {
        Log.d("FlashLightView", "performFeedbackStart: ");
        if (DeviceUtils.isLwFeedbackModel()) {
            performHapticFeedback(22140);
        } else {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    // 播放音效
    private void playClickSound() {
        // Holding the pool locally means a later detach, which nulls the field, cannot make the
        // background task touch a null reference.
        final SoundPool soundPool = mSoundPool;
        if (soundPool == null) {
            return; // 避免空指针异常
        }
        // Playback is handed to ThreadUtils.execute so it runs off the caller. mSoundId is read
        // when the task runs, so after a detach has zeroed it nothing plays.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Plays at full left and right volume, priority 0, no loop, normal rate.
                    if (mSoundId != 0) {
                        // 播放声音
                        soundPool.play(mSoundId, 1, 1, 0, 0, 1);
                    }
                } catch (Exception e) {
                    // 忽略异常，避免崩溃
                }
            }
        });
    }

    /**
     * Converts dp to pixels with the view's current display metrics and is used for every size in
     * this class.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, getResources().getDisplayMetrics());
    }

    /**
     * Recreates what onDetachedFromWindow frees, so a view that is detached and attached again has
     * a velocity tracker and sound pool once more.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("FlashLightView", "onAttachedToWindow: mSoundPool=" + mSoundPool);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        if (mSoundPool == null) {
            mSoundPool = new SoundPool.Builder()
                    .build();

            // The sound loads asynchronously from R.raw.flashlight, and the returned id is stored
            // for playClickSound.
            int  soundId = mSoundPool.load(getContext(), R.raw.flashlight, 1);
            mSoundId = soundId;
        }
    }

    /**
     * Frees the tracker and the sound pool. onTouchEvent uses mVelocityTracker without a null
     * check, so touch events are expected only while the view is attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("FlashLightView", "onDetachedFromWindow: mSoundPool=" + mSoundPool);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (mSoundPool != null) {
            // 释放 mSoundPool 资源
            mSoundPool.release();
            mSoundId = 0;
            mSoundPool = null;
        }
    }

    /**
     * useLayout picks between the switch layout and the classic layout.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (useLayout) {
            drawSwitchLayout(canvas);
        } else {
            drawClassicLayout(canvas);
        }
    }

    /**
     * Places the level-1 slot's centre at mid-width and two thirds down the view. For example, a
     * 900 px tall view gets centerY 600, and the other slots hang off that point by multiples of
     * stepOffset.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        centerX = getWidth() / 2;
        centerY = getHeight() * 2 / 3;
    }

    /**
     * Keeps the default measuring, so the view's size comes from its layout parameters.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Paint for the level -1 bar on the button; its colour is set from mTagColor on every draw.
     */
    private Paint tagPaint = new Paint();

    /**
     * ACTION_DOWN on the button starts a drag. ACTION_DOWN elsewhere within the slot column picks
     * a level from the tap position. ACTION_MOVE drives the drag, and ACTION_UP or ACTION_CANCEL
     * hand over to the snap animation.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is fed to the tracker, so isFlingGesture sees the whole gesture's motion.
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchDownX = (int) event.getX();
            mTouchDownY = (int) event.getY();

            Log.d(TAG, " , mDownY = " + mTouchDownY + " , mCenterY = " + centerY + " , ROUND_RECT_HALF_HEIGHT = "
                + halfButtonHeight + " , mSwitchButtonY = " + buttonOffsetY + " , OFFSET_Y = " + stepOffset);

            // A touch inside the button's current rectangle begins a drag.
            if (mTouchDownX >= centerX - halfButtonWidth && mTouchDownX <= centerX + halfButtonWidth &&
                mTouchDownY >= centerY - halfButtonHeight + buttonOffsetY
                && mTouchDownY <= centerY + halfButtonHeight + buttonOffsetY) {
                // Stopping a running snap lets the finger take over from the current offset
                // without the old animation reporting a level.
                cancelSnapAnimation();
                isClick = true;
                firstMove = true;
                isLevelMove = false;
                return true;
            }

            // Vertical limits of the column. The two models span from the top of the level-1 slot
            // to the bottom of OFF. The switch layout starts at the top of slot 3, and the classic
            // layout also reaches the bottom of the tag slot. Touches outside are not consumed.
            if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
                if (mTouchDownY < centerY - halfButtonHeight || mTouchDownY > centerY
                    + halfButtonHeight + stepOffset) {
                    return false;
                }
            } else {
                if (useLayout) {
                    if (mTouchDownY < centerY - halfButtonHeight - stepOffset * 2
                            || mTouchDownY > centerY + halfButtonHeight + stepOffset) {
                        return false;
                    }
                } else {
                    if (mTouchDownY < centerY - halfButtonHeight - stepOffset * 2
                            || mTouchDownY > centerY + halfButtonHeight + stepOffset * 2) {
                        return false;
                    }
                }
            }

            // The column is as wide as the button, so touches to either side are ignored too.
            if (mTouchDownX < centerX - halfButtonWidth || mTouchDownX > centerX + halfButtonWidth) {
                return false;
            }

            isTouch = true;

            // Bands, from the bottom up, map the tap to a level, and the first match wins. Because
            // half a slot is taller than a step, a tap near centerY falls through to the last
            // case. For example, with half height 77 and step 53 (in dp), a tap 50 dp below
            // centerY lies in (centerY+24, centerY+77] and selects level 1. A tap at centerY picks
            // 0, or 2 when level 3 is current.
            if (mTouchDownY <= centerY + halfButtonHeight + stepOffset * 2
                && mTouchDownY > centerY + halfButtonHeight + stepOffset) {
                // The switch layout has no tag slot, so a tap in this band leaves the level as it
                // was.
                if (!useLayout) {
                    mCurrentLevel = -1;
                }
            } else if (mTouchDownY <= centerY + halfButtonHeight + stepOffset
                && mTouchDownY > centerY + halfButtonHeight) {
                mCurrentLevel = 0;

            } else if (mTouchDownY <= centerY + halfButtonHeight
                && mTouchDownY > centerY + halfButtonHeight - stepOffset) {
                mCurrentLevel = 1;

            } else if (mTouchDownY <= centerY - halfButtonHeight + stepOffset
                && mTouchDownY > centerY - halfButtonHeight) {
                // In the upper part of the level-1 slot, a tap from OFF or below goes to 1 and a
                // tap from 1 or above goes to 2.
                if (mCurrentLevel < 1) {
                    mCurrentLevel = 1;
                } else {
                    mCurrentLevel = 2;
                }

            } else if (mTouchDownY <= centerY - halfButtonHeight
                && mTouchDownY > centerY - halfButtonHeight - stepOffset) {
                mCurrentLevel = 2;

            } else if (mTouchDownY <= centerY - halfButtonHeight - stepOffset
                && mTouchDownY > centerY - halfButtonHeight - stepOffset * 2) {
                mCurrentLevel = 3;

            } else if (mTouchDownY > centerY - halfButtonHeight - stepOffset
                && mTouchDownY < centerY + halfButtonHeight) {
                // Catch-all for taps between the bands above: from level 3 step down to 2,
                // otherwise go to OFF.
                if (mCurrentLevel == 3) {
                    mCurrentLevel = 2;
                } else
                    mCurrentLevel = 0;
            }
            // From here on, drawing keeps the tapped level, and ACTION_UP animates straight to its
            // slot.
            isLevelMove = true;
            return true;
        // Moves only drive the button for drags on the button that pass isFlingGesture.
        case MotionEvent.ACTION_MOVE:
            isTouch = false;
            if (!isLevelMove && isFlingGesture(event)) {
                // The dead zone. The first ACTION_MOVE after it is re-armed plays any owed tick.
                // Otherwise, once the pointer is more than 52 px from mTouchDownY, the drag starts
                // from that point with the start haptic, and a tick is owed.
                if (firstMove) {
                    if (!DeviceUtils.isModelM2431() && !DeviceUtils.isModelM2521() && isPendingSensation) {
                        Log.d(TAG, "onTouchEvent: 1");
                        performHapticTick();
                        isPendingSensation = false;
                    } else if (Math.abs(event.getY() - mTouchDownY) > 52) {
                        // Resetting the reference point here keeps the 52 px of dead-zone travel
                        // from jumping the button.
                        firstMove = false;
                        mTouchDownY = (int) event.getY();
                        performHapticStart();
                        isPendingSensation = true;
                    }
                } else {
                    // The button follows the finger by the Y change since the previous sample, not
                    // since the original touch.
                    mTouchMoveY = (int) event.getY();
                    mTouchMoveDeltaY = (mTouchMoveY - mTouchDownY);
                    buttonOffsetY += mTouchMoveDeltaY;
                    // Hitting the lower limit plays the owed tick, except on the two-slot models.
                    if (buttonOffsetY >= maxButtonOffset) {
                        if (!DeviceUtils.isModelM2431() && !DeviceUtils.isModelM2521() && isPendingSensation) {
                            Log.d(TAG, "onTouchEvent: 2");
                            performHapticTick();
                            isPendingSensation = false;
                        }
                        buttonOffsetY = maxButtonOffset;
                    } else if (buttonOffsetY <= -(stepOffset * 2)) {
                        buttonOffsetY = -(stepOffset * 2);
                    }
                    // The current sample becomes the reference for the next delta.
                    mTouchDownY = mTouchMoveY;

                    // An upward move onto a new level plays the owed tick, except on the two-slot
                    // models.
                    if (!DeviceUtils.isModelM2431() && !DeviceUtils.isModelM2521()) {
                        if (mTouchMoveDeltaY < 0 && mCurrentLevel != mPreLevel) {
                            if (isPendingSensation) {
                                Log.d(TAG, "onTouchEvent: 3");
                                performHapticTick();
                                isPendingSensation = false;
                            }
                        }
                    }
                    // mCurrentLevel was set by the last onDraw, so it reflects the offset of the
                    // previous move, one frame behind this one. mPreLevel is updated only when a
                    // listener is set, so without one this block is entered again on every move.
                    if (mCurrentLevel != mPreLevel) {
                        if (null != mOnSwitchClickListener) {
                            mPreLevel = mCurrentLevel;
                            mOnSwitchClickListener.onLevelChanged(mCurrentLevel);

                            // The first change of a downward drag keeps going. Every later change,
                            // and any upward change, re-arms the dead zone, so each further level
                            // needs another 52 px push.
                            if (!isClick || mTouchMoveDeltaY < 0) {
                                firstMove = true;
                            }
                            isClick = false;
                        }
                    }
                    invalidate();
                }
            } else {
                // Rejected moves still update the reference point, so when a move is accepted
                // again the button does not jump by the distance travelled meanwhile.
                mTouchDownY = (int) event.getY();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel settles a dragged button like a release, so it does not stay between slots. A
            // cancelled tap is not applied: the next draw takes the level back from the offset.
            isTouch = false;
            mVelocityTracker.clear();
            // A drag snaps to the nearest slot with computeSnapOffset.
            if (!isLevelMove) {
                animateToLevel(false);
            }
            isLevelMove = false;
            firstMove = true;
            invalidate();
            break;
        // A tap animates to the tapped level's slot; a drag snaps to the nearest slot.
        case MotionEvent.ACTION_UP:
            isTouch = false;
            mVelocityTracker.clear();
            animateToLevel(isLevelMove);
            isLevelMove = false;
            firstMove = true;
        // ACTION_UP falls through into default, which only breaks.
        default:
            break;
        }
        // Events that get this far are always consumed; only the early returns in ACTION_DOWN pass
        // a touch on.
        return true;
    }

    /**
     * Only exact slot offsets change the level, so intermediate animation frames leave it alone.
     * The level matches the slot once the animation lands.
     */
    private void updateLevelFromOffset() {
        if (buttonOffsetY == stepOffset * 2) {
            mCurrentLevel = -1;
        } else if (buttonOffsetY == stepOffset) {
            mCurrentLevel = 0;
        } else if (buttonOffsetY == 0) {
            mCurrentLevel = 1;
        } else if (buttonOffsetY == -stepOffset) {
            mCurrentLevel = 2;
        } else if (buttonOffsetY == -stepOffset * 2) {
            mCurrentLevel = 3;
        }
    }

    /**
     * Uses PathInterpolator, which needs API 21, hence the target annotation. The parameter
     * shadows the field: callers pass whether the gesture was a tap.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateToLevel(boolean isLevelMove) {
        // Only one snap runs at a time. The previous one is dropped without its end callback, so
        // it cannot report a stale level.
        cancelSnapAnimation();
        // Animates from the current offset to the tapped level's slot, or to the nearest slot for
        // a drag. When the two are already equal, the animator still runs and reports on end.
        ValueAnimator anim =
                ValueAnimator.ofInt(buttonOffsetY, isLevelMove ? getCurrentLevelY() : computeSnapOffset());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves the button and rederives the level, and the redraw passes the
                // frame's level through drawSwitchButton.
                buttonOffsetY = (int) animation.getAnimatedValue();
                updateLevelFromOffset();
                invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.d(TAG, "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.d(TAG, "onAnimationEnd: mPreLevel=" + mPreLevel + " mCurrentLevel=" + mCurrentLevel);

                // With a listener set, the end plays a tick if one is owed or the level changed.
                // It then records and reports the final level, even when it has not changed.
                if (null != mOnSwitchClickListener) {
                    if (isPendingSensation || (mPreLevel != mCurrentLevel)) {
                        Log.d(TAG, "onAnimationEnd:performFeedbackEnd mPreLevel=" + mPreLevel + " mCurrentLevel="
                            + mCurrentLevel);
                        performHapticTick();
                        isPendingSensation = false;
                    }
                    mPreLevel = mCurrentLevel;
                    mOnSwitchClickListener.onLevelChanged(mCurrentLevel);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log.d(TAG, "onAnimationCancel: ");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                Log.d(TAG, "onAnimationRepeat: ");
            }
        });

        // 设置动画时间和插值器
        anim.setDuration(260); // 动画持续时间
        // Cubic ease with control points (0.6, 0) and (0.2, 1): the button starts slowly and
        // settles quickly into the slot over the 260 ms.
        anim.setInterpolator(new PathInterpolator(0.6f, 0, 0.2f, 1));

        // 开始动画
        mSnapAnimator = anim;
        // The animator is kept in mSnapAnimator so a new touch or a new snap can stop it.
        anim.start();
    }

    private ValueAnimator mSnapAnimator;

    /**
     * Listeners are removed before cancel(), because ValueAnimator.cancel() also calls
     * onAnimationEnd, which would otherwise report a level and play a tick.
     */
    private void cancelSnapAnimation() {
        if (mSnapAnimator != null) {
            mSnapAnimator.removeAllListeners();
            mSnapAnimator.removeAllUpdateListeners();
            mSnapAnimator.cancel();
            mSnapAnimator = null;
        }
    }

    /**
     * Sets the level from outside without notifying the listener; mPreLevel is set too, so no
     * later comparison sees a change. An unknown level leaves the offset as it was, and the next
     * draw derives the level from that offset again.
     */
    public void setCurrentLevel(int level) {
        mCurrentLevel = level;
        mPreLevel = level;
        switch (level) {
        case 0:
            buttonOffsetY = stepOffset;
            break;
        case 1:
            buttonOffsetY = 0;
            break;
        case 2:
            buttonOffsetY = -stepOffset;
            break;
        case -1:
            buttonOffsetY = stepOffset * 2;
            break;
        case 3:
            buttonOffsetY = -stepOffset * 2;
            break;
        }
        // postInvalidate also works when called off the UI thread.
        postInvalidate();
    }

    public void setOnSwitchClickListener(OnSwitchClickListener onSwitchClickListener) {
        mOnSwitchClickListener = onSwitchClickListener;
    }

    /**
     * Receives the level (-1 to 3) on each change during a drag and at the end of every snap
     * animation.
     */
    public interface OnSwitchClickListener {
        void onLevelChanged(int level);
    }

    /**
     * True selects the switch layout (no tag slot), set by initPaints on one channel or by
     * useLargeLayout.
     */
    boolean useLayout = false;

    /**
     * Switches to the switch layout with 55 dp steps and stops downward drags at the OFF slot.
     * Slot and button sizes are unchanged.
     */
    public void useLargeLayout() {
        useLayout = true;
        stepOffset = (int) dpToPx(55);
        maxButtonOffset = stepOffset;
    }

    /**
     * Stores the indicator mode and bar colour. Mode 1 always redraws; mode 2 redraws unless a tap
     * is in progress. Other modes store the values without a redraw.
     */
    public void setIndicatorMode(int mode, int lineColor) {
        mTagStatus = mode;
        mTagColor = lineColor;
        if (mTagStatus == 1) {
            invalidate();
            return;
        }
        if (mTagStatus == 2) {
            if (isTouch) {
                return;
            }
            invalidate();
        }
    }
}
