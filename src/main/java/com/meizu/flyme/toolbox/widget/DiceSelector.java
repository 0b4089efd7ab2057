/*
 * Shows a roll button carrying the current number and a row of numbered items, and swaps between
 * them by animation. A posted runnable waits for the first layout to read the view width, sizes
 * the items, and only then attaches the roll-button listener. A roll click sets the shared width
 * animator to widen the row and runs collapse(), which fades the button out. An item click records
 * the choice, reports it to the listener as a 1-based value and runs expand(), which narrows the
 * row and fades the button back in. One AnimatorSet is rebuilt for each transition, and clicks are
 * ignored while it is started or running.
 */
package com.meizu.flyme.toolbox.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.device.AnalyticsTracker;

import com.meizu.flyme.toolbox.R;

import java.util.ArrayList;

public class DiceSelector extends LinearLayout {
    /**
     * Null until animateGroupWidth first runs; after that the same instance is reused, with only
     * its start and end values changed.
     */
    private ValueAnimator groupWidthAnimator = null;
    private ObjectAnimator showButtonAnimator;
    private ObjectAnimator hideButtonAnimator;
    /**
     * Replaced by a new set on every expand() and collapse(); click handlers check whether it is
     * started or running to block overlapping transitions.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Animators supplied by callers, played alongside the collapse or expand transition.
     */
    private ArrayList<ObjectAnimator> collapseAnimators = new ArrayList<>();
    private ArrayList<ObjectAnimator> expandAnimators = new ArrayList<>();
    private OnSelectedListener onSelectedListener;
    private LinearLayout buttonGroup;
    private Button rollButton;
    /**
     * Zero-based index of the highlighted item; the roll button shows this value plus one.
     */
    private int selectedIndex = 0;
    /**
     * Starts true, is set false when a collapse starts, and is set true when an expand ends.
     */
    private boolean expanded = true;
    /**
     * Full view width in pixels, read once after the first layout; the widened row animates to
     * this value.
     */
    private int groupWidth;
    /**
     * Serves as the narrow row width and is also subtracted from groupWidth to get the width the
     * items share.
     */
    private int itemHeight;

    private int selectedColor;

    public DiceSelector(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiceSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.dice_selector, this);
        buttonGroup = findViewById(R.id.selector_group);
        rollButton = findViewById(R.id.selector_button);

        itemHeight = getResources().getDimensionPixelSize(R.dimen.dice_selector_height);
        selectedColor = getResources().getColor(R.color.dice_selected);
        initButtonAnimators();

        // Deferred with post() so getWidth() returns the laid-out width rather than zero; the roll
        // button does nothing until this runs. With a width of 700 and an item height of 100, the
        // items share 600 pixels.
        post(new Runnable() {
            @Override
            public void run() {
                groupWidth = getWidth();
                int buttonWidth = groupWidth - itemHeight;
                setupSelector(buttonWidth);
                initButtonClick();
            }
        });
    }

    private void initButtonAnimators() {
        // The button becomes visible at the start of this animator, and the 240 ms delay plus 80
        // ms duration ends the fade exactly when the 320 ms width change ends.
        showButtonAnimator = ObjectAnimator.ofFloat(rollButton, "alpha", 0, 1);
        showButtonAnimator.setInterpolator(new PathInterpolator(0.12f, 0.0f, 0.7f, 1.0f));
        showButtonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                rollButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showButtonAnimator.setDuration(80);
        showButtonAnimator.setStartDelay(240);

        // Fades the button out and removes it from layout with GONE once the fade ends.
        hideButtonAnimator = ObjectAnimator.ofFloat(rollButton, "alpha", 1, 0);
        hideButtonAnimator.setInterpolator(new PathInterpolator(0.12f, 0.0f, 0.7f, 1.0f));
        hideButtonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rollButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideButtonAnimator.setDuration(80);
    }

    /**
     * Only configures the shared animator; it starts later as part of the AnimatorSet built by
     * expand() or collapse(). When widening (start < end) it shows the group at start, and when
     * narrowing it hides the group at end.
     */
    private void animateGroupWidth(final int startWidth, final int endWidth) {
        // The update listener that writes the animated width into the group's layout params is
        // attached only when the animator is first created.
        if (groupWidthAnimator == null) {
            groupWidthAnimator = ValueAnimator.ofInt(startWidth, endWidth);
            groupWidthAnimator.setDuration(320);
            groupWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer width = (Integer) animation.getAnimatedValue();
                    if (buttonGroup != null) {
                        ViewGroup.LayoutParams params = buttonGroup.getLayoutParams();
                        params.width = width;
                        buttonGroup.requestLayout();
                    }
                }
            });
        } else {
            groupWidthAnimator.setIntValues(startWidth, endWidth);
        }
        // Drops the previous start and end listener so that visibility follows only the direction
        // of this call; update listeners stay in place.
        groupWidthAnimator.removeAllListeners();
        groupWidthAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startWidth < endWidth) {
                    buttonGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (startWidth > endWidth) {
                    buttonGroup.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    // Splits the given width evenly among the number items
    private void setupSelector(int width) {
        // The group needs at least one child, since the width is divided by the count. Integer
        // division drops any remainder: 605 pixels over 6 items gives 100 each.
        int itemCount = buttonGroup.getChildCount();
        int itemWidth = width / itemCount;
        for (int i = 0; i < itemCount; i++) {
            TextView textView = (TextView) buttonGroup.getChildAt(i);
            // Labels are 1-based, matching the value passed to the listener.
            textView.setText(String.valueOf(i + 1));
            textView.getLayoutParams().width = itemWidth;
            textView.setOnClickListener(itemClickListener);
        }
        buttonGroup.requestLayout();
    }

    /**
     * Chooses the clicked index, reports it, then runs expand(). Whether selectIndex changed
     * anything decides if every expand animator plays or only the first.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Ignore clicks until the group is fully expanded
            if (buttonGroup.getLayoutParams().width < groupWidth) {
                return;
            }
            if (!animatorSet.isStarted() && !animatorSet.isRunning()) {
                if (buttonGroup == null) {
                    return;
                }
                int index = buttonGroup.indexOfChild(v);
                boolean result = selectIndex(index);
                // The listener fires even when the current item is clicked again; only the choice
                // of expand animators differs.
                if (onSelectedListener != null) {
                    onSelectedListener.onItemSelected(index + 1);
                }
                expand(result);
            }
        }
    };

    /**
     * Clicks are dropped while a transition is started or running. Each accepted click sends an
     * analytics event, sets the width animator to widen from itemHeight to groupWidth, then runs
     * collapse(), which plays it.
     */
    private void initButtonClick() {
        rollButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!animatorSet.isStarted() && !animatorSet.isRunning()) {
                    AnalyticsTracker.getInstance(v.getContext()).trackEvent("randomevent_dice_setting",
                            "page_dice", null);
                    animateGroupWidth(itemHeight, groupWidth);
                    collapse();
                }
            }
        });
    }

    /**
     * Not forced, so choosing the current index again returns false and changes nothing.
     */
    private boolean selectIndex(int index) {
        return updateSelection(index, false);
    }

    /**
     * Returns true when it recolors the items: the chosen one gets selectedColor, all others
     * opaque white, and the roll button shows index + 1. force skips the same-index check, for
     * example to paint the initial state when index 0 is already stored.
     */
    private boolean updateSelection(int index, boolean force) {
        if (!force && index == selectedIndex) {
            return false;
        }
        selectedIndex = index;
        int size = buttonGroup.getChildCount();
        for (int i = 0; i < size; i++) {
            TextView buttonTextView = (TextView) buttonGroup.getChildAt(i);
            if (index == i) {
                buttonTextView.setTextColor(selectedColor);
            } else {
                buttonTextView.setTextColor(0xFFFFFFFF);
            }
        }
        rollButton.setText(String.valueOf(index + 1));
        return true;
    }

    /**
     * Plays with each later expand(); nothing here removes an animator once added.
     */
    public void addExpandAnimator(ObjectAnimator animator) {
        expandAnimators.add(animator);
    }

    public void addCollapseAnimator(ObjectAnimator animator) {
        collapseAnimators.add(animator);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any running transition when the view leaves the window.
        animatorSet.cancel();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Strips listeners before cancelling, so no end callback runs and widths and visibility stay
     * wherever the cancel leaves them.
     */
    public void cancelAnimators() {
        if (groupWidthAnimator != null) {
            groupWidthAnimator.removeAllListeners();
            groupWidthAnimator.removeAllUpdateListeners();
            groupWidthAnimator.cancel();
        }
        if (showButtonAnimator != null) {
            showButtonAnimator.removeAllListeners();
            showButtonAnimator.removeAllUpdateListeners();
            showButtonAnimator.cancel();
        }
        if (hideButtonAnimator != null) {
            hideButtonAnimator.removeAllListeners();
            hideButtonAnimator.removeAllUpdateListeners();
            hideButtonAnimator.cancel();
        }
        if (expandAnimators != null && !expandAnimators.isEmpty()) {
            for (ObjectAnimator animator : expandAnimators) {
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.cancel();
            }
        }
        if (collapseAnimators != null && !collapseAnimators.isEmpty()) {
            for (ObjectAnimator animator : collapseAnimators) {
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.cancel();
            }
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }

    /**
     * Takes a 1-based value, the same form the listener reports, and forces the repaint; the
     * listener is not called.
     */
    public void setSelectedValue(int value) {
        updateSelection(value - 1, true);
    }

    /**
     * Does nothing while a set is started or running. Plays the width animator in whatever
     * direction it was last set to, together with the button fade-in. When the set ends, it sets
     * the width animator to widen again and marks the view expanded.
     */
    public void expand(boolean allAnimators) {
        if (animatorSet.isStarted() || animatorSet.isRunning()) {
            return;
        }
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        // Each playTogether call adds to this same set, so the loop below extends the group rather
        // than replacing it.
        animatorSet.playTogether(groupWidthAnimator, showButtonAnimator);

        for (int i = 0; i < expandAnimators.size(); i++) {
            animatorSet.playTogether(expandAnimators.get(i));
            if (i == 0 && !allAnimators) {
                // Only the first animator runs unless all are requested
                break;
            }
        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animateGroupWidth(itemHeight, groupWidth);
                expanded = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Unlike expand(), this cancels a running set instead of waiting for it. It plays the width
     * animator with the button fade-out and every collapse animator. expanded is cleared at start,
     * and at the end the width animator is reversed to narrow from groupWidth to itemHeight for
     * the next expand().
     */
    public void collapse() {
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(groupWidthAnimator, hideButtonAnimator);

        for (ObjectAnimator animator : collapseAnimators) {
            animatorSet.playTogether(animator);
        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                expanded = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animateGroupWidth(groupWidth, itemHeight);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Receives the chosen value, 1-based.
     */
    public interface OnSelectedListener {
        void onItemSelected(int value);
    }
}
