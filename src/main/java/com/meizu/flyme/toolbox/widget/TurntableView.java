/*
 * Draws text labels 20 degrees apart around a pivot 145 dp below the top, and turns the wheel one
 * step per horizontal swipe by animating the rotation field over 500 ms. drawWheel derives the
 * selected index from rotation. It rotates the canvas to draw the current label and itemCount
 * neighbours on each side, and blends the highlight colour as a step progresses. A swipe disables
 * touch until the animation ends. Index changes found while drawing are posted to the select
 * listener, and the selection survives state save and restore through a Bundle.
 */
package com.meizu.flyme.toolbox.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

import app.styleable.StyleableIds;

import com.meizu.flyme.toolbox.R;

import java.util.List;

public class TurntableView extends View {

	private static final String TAG = "TurntableView";
	/**
	 * Wheel angle in degrees, 20 per item; drawWheel folds it into [0, itemCount × 20).
	 */
	private float rotation = 0;
	private float centerX, centerY;
	/**
	 * centerX is set only at the first layout with a non-zero width; later size changes keep that
	 * value.
	 */
	private boolean needsCenterInit = true;
	private Paint textPaint;
	private int itemCount = 3;
	private int selectedIndex;
	private ValueAnimator animator;
	private SelectChangeListener selectChangeListener;
	private AlphaChangeListener alphaChangeListener;
	private int highlightColor, normalColor;
	private boolean allowTouch = true;
	private float lastTouchX;
	private float touchSlop;
	private int scrollDirection = 0;//0: idle, 1:next, 2: previous
	private List<String> items;
	/**
	 * ID of the active pointer. This is used to retain consistency during
	 * drags/flings if multiple pointers are used.
	 */
	private int activePointerId;
	private boolean isDragging = false;
	/**
	 * Built lazily on the first draw from the width at that time, and reused afterwards.
	 */
	private Rect clipRect;
	private int horizontalPadding;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TurntableView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final float density = context.getResources().getDisplayMetrics().density;
		highlightColor = Color.parseColor("#dd5847");
		normalColor = Color.parseColor("#454749");
		centerY = 145 * density;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.levelScroll);
		// Text size comes from the level-scroll attribute, falling back to 72 pixels.
		textPaint.setTextSize(a.getDimensionPixelSize(R.styleable.LevelScroll_levelScrollTextSize, 72));
		a.recycle();
		animator = new ValueAnimator();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			animator.setInterpolator(new PathInterpolator(0.33f, 0.f, 0.1f, 1.f));
		}

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				rotation = (float) animation.getAnimatedValue();
				// Each animated value becomes the wheel angle, and drawWheel derives selection and
				// colours from it.
				postInvalidate();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Touch stays disabled from the first swipe step until the animation ends;
				// scrollDirection is cleared so the next label reverts to the plain colour.
				setAllowTouch(true);
				scrollDirection = 0;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.setDuration(500);
		touchSlop = density * 10;
		// Captured once at construction; the larger side is used for both edges of the clip.
		horizontalPadding = Math.max(getPaddingLeft(), getPaddingRight());
	}

	public TurntableView(Context context) {
		this(context, null);
	}

	public TurntableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getWidth() != 0) {
			if (needsCenterInit) {
				centerX = (getWidth() - getPaddingRight() - getPaddingLeft()) / 2.0f + getPaddingLeft();
				needsCenterInit = false;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWheel(canvas);
	}

	private void drawWheel(Canvas canvas) {
		if (clipRect == null) {
			clipRect = new Rect(horizontalPadding, 0, getWidth() - horizontalPadding, getHeight());
		}
		canvas.clipRect(clipRect);
		canvas.save();
		// Example with itemCount 3: the period is 60, so a rotation of -20 folds to 40, giving
		// wholeSteps 2 and index 2.
		rotation = rotation % (itemCount * 20.0f);
		if (rotation < 0) {
			rotation += itemCount * 20.0f;
		}

		int wholeSteps = (int) (rotation / 20.0f);

		float stepRemainder = rotation % 20.0f;
		// Example: rotation 50 gives remainder 10 and ratio 0.5; the canvas turns back 10 degrees
		// so the labels sit partway through the step.
		float ratio = stepRemainder / 20.0f;
		canvas.rotate(-stepRemainder, centerX, centerY);
		float progress = computeProgress(ratio);
		// Argument order means the colour goes from highlight at progress 0 to normal at 1.
		// computeProgress caps at 1, so the centre label finishes fading before the step
		// completes.
		int color = blendColor(progress, highlightColor, normalColor);
		textPaint.setColor(color);

		// itemCount must be positive here, since wrapIndex divides by it. selectedIndex follows
		// the drawn rotation, and each change posts the listener to the UI thread.
		int index = wrapIndex(wholeSteps);
		if (index != selectedIndex) {
			selectedIndex = index;
			SelectNotifier notifier = new SelectNotifier();
			post(notifier);
		}

		String text = getItemText(selectedIndex);

		PointF pointF = getTextPosition(text, textPaint, centerX);

		canvas.drawText(text, pointF.x, pointF.y, textPaint);
		textPaint.setColor(normalColor);

		// For each i, the canvas turns +20i to draw label wholeSteps+i, then -40i to draw
		// wholeSteps-i, then +20i back, so the net turn per pass is zero. With few items the same
		// texts repeat around the wheel.
		for (int i = 1; i <= itemCount; i++) {
			index = wrapIndex(wholeSteps + i);
			canvas.rotate(i * 20.0f, centerX, centerY);
			// Only the first neighbour is tinted. Moving next, it blends toward highlight as
			// progress rises; moving previous, it uses 1 - ratio.
			if (i == 1 && scrollDirection == 1) {
				color = blendColor(progress, normalColor, highlightColor);
				textPaint.setColor(color);
			} else if (i == 1 && scrollDirection == 2) {
				progress = computeProgress(1 - ratio);
				color = blendColor(progress, highlightColor, normalColor);
				textPaint.setColor(color);
			} else {
				textPaint.setColor(normalColor);
			}

			text = getItemText(index);

			pointF = getTextPosition(text, textPaint, centerX);

			canvas.drawText(text, pointF.x, pointF.y, textPaint);
			canvas.rotate(-i * 40.0f, centerX, centerY);
			index = wrapIndex(wholeSteps - i);
			text = getItemText(index);
			pointF = getTextPosition(text, textPaint, centerX);
			textPaint.setColor(normalColor);

			canvas.drawText(text, pointF.x, pointF.y, textPaint);
			canvas.rotate(i * 20.0f, centerX, centerY);
		}
		// Undoes the initial -stepRemainder turn before restoring the saved canvas state.
		canvas.rotate(stepRemainder, centerX, centerY);
		canvas.restore();
	}

	private String getItemText(int index) {
		// With no list, or an index outside the list, the index number is shown instead.
		if (items == null || itemCount == 0 || (index > items.size() - 1) || index < 0) {
			return String.valueOf(index);
		}
		return items.get(index);
	}

	private int wrapIndex(int i) {
		// Example: wrapIndex(-1) with itemCount 3 gives -1 % 3 = -1, then +3 = 2.
		int index = i % itemCount;
		if (index < 0) {
			index += itemCount;
		}
		return index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While a step animates, every event is consumed and ignored.
		if (!getAllowTouch()) return true;
		boolean handled = true;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = ev.getX(0);
				isDragging = false;
				// to get the reference pointer for future use
				activePointerId = ev.getPointerId(0);
				break;

			case MotionEvent.ACTION_MOVE:
				final int pointerIndex = ev.findPointerIndex(activePointerId);
				if (pointerIndex == -1) {
					Log.e(TAG, "Invalid pointerId=" + activePointerId + " in onTouchEvent");
					break;
				}
				float x = ev.getX(pointerIndex);
				float deltaX = x - lastTouchX;
				// Moves inside the slop are consumed without updating lastTouchX, so distance is
				// always measured from the down point.
				if (Math.abs(deltaX) < touchSlop) return true;
				if (!isDragging) {
					Log.d(TAG, "TurntableView onTouch and mLastMotionX is " + lastTouchX + ", move " + deltaX);
					isDragging = true;
					setAllowTouch(false);
					// Dragging left (negative delta) steps to the next item; dragging right steps
					// to the previous one.
					if (deltaX < 0) {
						scrollDirection = 1;
						animateNext();
					} else {
						scrollDirection = 2;
						animatePrevious();
					}
				} else {
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// ACTION_UP falls through to the cancel case, so both clear lastTouchX, but only
				// UP reports the event as not handled.
				handled = false;

			case MotionEvent.ACTION_CANCEL:
				lastTouchX = 0;
				break;

		}
		return handled;
	}

	private void animateNext() {
		// Starts from the current angle, which may not be folded yet; drawWheel folds the result
		// on each frame.
		animator.setFloatValues(rotation, rotation + 20.0f);
		animator.start();
	}

	private void animatePrevious() {
		animator.setFloatValues(rotation, rotation - 20.0f);
		animator.start();
	}

	private PointF getTextPosition(String text, Paint textPaint, float centerX) {
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		PointF pointF = new PointF();
		// Centres the text horizontally on centerX and puts the baseline one text-height below the
		// top padding. Example: bounds 60×30 with centerX 200 and padding 10 gives (170, 40).
		pointF.set(centerX - bounds.width() / 2, getPaddingTop() + bounds.height());

		return pointF;
	}

	private void setAllowTouch(boolean b) {
		synchronized (this) {
			allowTouch = b;
		}
	}

	private boolean getAllowTouch() {
		synchronized (this) {
			return allowTouch;
		}
	}

	public void setData(int number) {
		if (number > 0) {
			// Non-positive counts are ignored. If a list set earlier is shorter than the new
			// count, getItemText shows numbers for the missing indices.
			itemCount = number;
		}
		postInvalidate();
	}

	public void setData(List<String> s) {
		// Null and empty lists are ignored, as non-positive counts are.
		if (s != null && !s.isEmpty()) {
			// The caller's list object is kept, not copied, and itemCount follows its size at this
			// moment.
			items = s;
			itemCount = items.size();
		}
		postInvalidate();
	}

	public void setSelect(int selected) {
		// Out-of-range values are ignored but still trigger a redraw. The jump has no animation,
		// and because selectedIndex already matches, drawWheel sends no change notification.
		if (selected < itemCount && selected >= 0) {
			selectedIndex = selected;
			rotation = selectedIndex * 20.0f;
		}
		postInvalidate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(Bundles.INSTANCE_STATE, super.onSaveInstanceState());
		bundle.putInt(Bundles.STATE_SELECT, selectedIndex);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// setSelect runs before the superclass restore, so it checks against whatever
			// itemCount is set at that moment.
			setSelect(bundle.getInt(Bundles.STATE_SELECT));
			state = bundle.getParcelable(Bundles.INSTANCE_STATE);
			super.onRestoreInstanceState(state);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public void setOnSelectChangeListener(SelectChangeListener listener) {
		selectChangeListener = listener;
	}

	@Override
	public void setAlpha(float alpha) {
		// The listener is told before the superclass applies the value.
		if (alphaChangeListener != null) {
			alphaChangeListener.onAlphaChanged(alpha);
		}
		super.setAlpha(alpha);
	}

	public void setOnAlphaChangeListener(AlphaChangeListener listener) {
		alphaChangeListener = listener;
	}

	public int getSelect() {
		return selectedIndex;
	}

	public interface SelectChangeListener {
		public void onSelectChanged(int index);
	}

	public interface AlphaChangeListener {
		public void onAlphaChanged(float alpha);
	}

	/**
	 * Only run is used, as a Runnable passed to post. It reads selectedIndex when it runs, so it
	 * reports the latest value, not the one at posting time.
	 */
	public class SelectNotifier extends Thread {
		@Override
		public void run() {
			if (selectChangeListener != null) selectChangeListener.onSelectChanged(selectedIndex);
		}
	}

	private float computeProgress(float progress) {
		float p = progress * 555.0f / 333.0f;
		if (p > 1) {
			p = 1.0f;
		}
		return p;
	}

	/**
	 * Interpolates each ARGB channel linearly: progress 0 gives the first colour argument and 1
	 * the second. Example: a channel going from 100 to 200 at 0.5 gives 150, with fractions
	 * truncated.
	 */
	private int blendColor(float progress, int normal, int highlight) {
		int a = ((normal >> 24) & 0xff) + (int) ((((highlight >> 24) & 0xff) - ((normal >> 24) & 0xff)) * progress);
		int r = ((normal >> 16) & 0xff) + (int) ((((highlight >> 16) & 0xff) - ((normal >> 16) & 0xff)) * progress);
		int g = ((normal >> 8) & 0xff) + (int) ((((highlight >> 8) & 0xff) - ((normal >> 8) & 0xff)) * progress);
		int b = (normal & 0xff) + (int) (((highlight & 0xff) - (normal & 0xff)) * progress);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Bundle keys for the superclass state and the selected index.
	 */
	private static class Bundles {
		private static final String INSTANCE_STATE = "INSTANCE_STATE";
		private static final String STATE_SELECT = "STATE_SELECT";
	}
}
