/*
 * Hosts one render view filling the container and animates the whole container between full size
 * and a target rectangle: a scale and a translation on the container, plus a value animator that
 * drives its layout height. animatePreview builds and starts the animator set. Its start listener
 * records the state and, for state 0, registers a weak render observer with RenderManager; its end
 * listener puts back the identity transform and the full height. Rendered frames arrive through
 * the observer. When the frame count since the last reset reaches two in state 0, a handler
 * message makes the container visible and drops the observer. fullHeight is shared by the measure,
 * size-change and animation code.
 */
package com.meizu.flyme.toolbox.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.meizu.flyme.toolbox.util.LogUtil;
import com.meizu.media.renderer.core.RenderManager;

import java.lang.ref.WeakReference;

public class MirrorPreviewContainer extends FrameLayout {

    /**
     * Cubic Bezier curve shared by every instance's animator set; its first control point sits
     * high, so motion starts fast and flattens toward the end.
     */
    private static final Interpolator decelerateInterpolator = PathInterpolatorCompat.create(0.f, 0.33f, 0.2f, 1.f);

    // Number of frames rendered since the last animation finished.
    private int callbackCount = 0;

    /**
     * State passed to the most recent animation start; only 0 lets frame callbacks lead to showing
     * the preview.
     */
    private int currentState;
    /**
     * Largest height seen by onMeasure or onSizeChanged; it is the full-size end of the height
     * animation and is restored after each animation ends.
     */
    private int fullHeight;

    private MirrorPreviewRenderView renderView;

    private AnimatorSet animatorSet;

    /**
     * Both helpers reach the container only through a WeakReference, so RenderManager's observer
     * list and queued messages hold no strong reference to the view.
     */
    private WeakHandler handler;
    private WeakRenderObserver renderObserver;
    private AnimationStateListener animationListener;

    public MirrorPreviewContainer(Context context) {
        this(context, null);
    }

    public MirrorPreviewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorPreviewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A Handler made with the no-argument constructor binds to the constructing thread's
        // Looper, so showPreview runs on that thread whatever thread reports frames.
        handler = new WeakHandler(this);

        initViews();
    }

    private void initViews() {
        renderObserver = new WeakRenderObserver(this);
        renderView = new MirrorPreviewRenderView(getContext());

        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(renderView, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = getMeasuredWidth();
        // getHeight is the last laid-out height, not the measured one, so on the first measure it
        // is 0 and the render view keeps MATCH_PARENT.
        final int h = getHeight();

        final LayoutParams layoutParams = (LayoutParams) renderView.getLayoutParams();
        // Pins the render view to the current width and height the first time a height is known
        // and again whenever the height grows. It then stays at full size while the container's
        // own height is animated smaller; the new params take effect on the next layout pass.
        if (h > 0 && (layoutParams.height == LayoutParams.MATCH_PARENT || layoutParams.height < h)) {
            layoutParams.height = h;
            layoutParams.width = w;

            fullHeight = h;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Never lets fullHeight shrink when the height animation makes the container smaller.
        fullHeight = Math.max(getHeight(), fullHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Center the render view vertically when it is taller than the container
        final int bh = getMeasuredHeight();
        final int rh = renderView.getMeasuredHeight();
        final int rw = renderView.getMeasuredWidth();
        if (rh > bh) {
            // Example: a container 800 tall with a render view 1200 tall gives an offset of -200,
            // so rows -200 to 1000 are laid out and the middle 800 show.
            int offset = -((rh - bh) / 2);
            renderView.layout(0, offset, rw, offset + rh);
        }
    }

    public MirrorPreviewRenderView getMirrorPreviewRenderView() {
        return renderView;
    }

    // Animates the container between full size (state 0) and the given rect (any other state).
    public void animatePreview(final int state, final Rect rect) {
        // Cancel any animation that is still running
        cancelAnimation();

        // Example: rect (100,200)-(500,500) has centre (300,350) and ratio 400/300 ≈ 1.33; with a
        // 1000×1600 container the scale is 0.4 and the translation is (-200,-450).
        final int centerX = (rect.left + rect.right) / 2;
        final int centerY = (rect.top + rect.bottom) / 2;
        // Aspect ratio of the target rect
        final float ratio = ((float) rect.width() / (float) rect.height());

        final int w = getMeasuredWidth(), h = getMeasuredHeight();

        final float rectWidthF = rect.width();
        // One scale is used for both axes. The animated layout height is w / ratio, and that times
        // rectWidth / w equals the rect's height, so the scaled container matches the rect in both
        // dimensions.
        final float targetScale = rectWidthF / w;

        final int halfWidth = w / 2;
        final int halfHeight = h / 2;

        final PropertyValuesHolder scaleXHolder, scaleYHolder;
        final PropertyValuesHolder translationXHolder, translationYHolder;
        // Target (layout) height of container.
        final int targetHeight, startHeight;

        // Scaling pivots on the view's centre by default, so the translation is the offset between
        // the container centre and the rect centre.
        final int translationX = centerX - halfWidth;
        final int translationY = centerY - halfHeight;
        if (state == 0) {
            // Scale
            scaleXHolder =
                    PropertyValuesHolder.ofFloat("scaleX", targetScale, 1);
            scaleYHolder =
                    PropertyValuesHolder.ofFloat("scaleY", targetScale, 1);
            // Translation
            translationXHolder =
                    PropertyValuesHolder.ofFloat("translationX", (float) translationX, 0);
            translationYHolder =
                    PropertyValuesHolder.ofFloat("translationY", (float) translationY, 0);

            // The start pose is applied here, after cancelAnimation has already run the old set's
            // reset. Swapping those two steps would let the reset wipe this pose.
            setTranslationX((float) translationX);
            setTranslationY((float) translationY);
            setScaleX(targetScale);
            setScaleY(targetScale);

            targetHeight = fullHeight;
            // Starts from the rect-shaped height, e.g. 1000 / 1.33 ≈ 750, and grows back to
            // fullHeight.
            startHeight = (int) ((float)w / ratio);
        } else {
            final int layoutWidth = w;
            final int layoutHeight = (int) ((float) layoutWidth / ratio);
            // While the height shrinks, the top edge stays put, so the centre rises by half the
            // lost height; yOffset adds it back. Example: fullHeight 1600 and layoutHeight 750
            // give 425, so translationY ends at -450 + 425 = -25, and the 750-tall container's
            // centre lands at 375 - 25 = 350.
            final int yOffset = (fullHeight - layoutHeight) / 2;

            scaleXHolder =
                    PropertyValuesHolder.ofFloat("scaleX", 1, targetScale);
            scaleYHolder =
                    PropertyValuesHolder.ofFloat("scaleY", 1, targetScale);
            translationXHolder =
                    PropertyValuesHolder.ofFloat("translationX", 0, (float) translationX);
            translationYHolder =
                    PropertyValuesHolder.ofFloat("translationY", 0, (float) (translationY + yOffset));

            targetHeight = layoutHeight;
            startHeight = fullHeight;
        }

        final ObjectAnimator scaleXObjectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(this, scaleXHolder);
        final ObjectAnimator scaleYObjectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(this, scaleYHolder);
        final ObjectAnimator translationXObjectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(this, translationXHolder);
        final ObjectAnimator translationYObjectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(this, translationYHolder);

        // Each frame writes the height into the container's own layout params and reapplies them
        // to force a relayout. The container must already have layout params from a parent, or
        // getLayoutParams returns null here.
        final ValueAnimator sizeValueAnimator = ValueAnimator.ofInt(startHeight, targetHeight);
        sizeValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int height = (int) animation.getAnimatedValue();

                final ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = height;
                setLayoutParams(layoutParams);
            }
        });

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                scaleXObjectAnimator,
                scaleYObjectAnimator,
                translationXObjectAnimator,
                translationYObjectAnimator,
                sizeValueAnimator
        );

        // All five animators share the 250 ms duration and the decelerate curve set on the
        // AnimatorSet, so size and transform stay in step.
        animatorSet.setDuration(250);
        animatorSet.setInterpolator(decelerateInterpolator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchAnimationStart(state);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An Animator also reports end after cancel, so a cancelled animation resets the
                // transform and height too.
                resetAfterAnimation(state);
            }
        });
        animatorSet.start();
    }

    /**
     * Cancelling a running set triggers its end listener synchronously. That reset happens before
     * the caller applies the next start pose.
     */
    private void cancelAnimation() {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
    }

    private void dispatchAnimationStart(int state) {
        // Recorded before the observer is added, so frames counted afterwards are checked against
        // this state.
        currentState = state;
        if (state == 0) {
            RenderManager.getInstance()
                    .addObserver(renderObserver);
        }

        if (animationListener != null) {
            animationListener.onAnimationStart2(state);
        }
    }

    /**
     * The listener is told first, while the final transform and height are still applied. After
     * that, the container always returns to identity transform and fullHeight, and frame counting
     * restarts from zero.
     */
    private void resetAfterAnimation(int state) {
        if (animationListener != null) {
            animationListener.onAnimationEnd2(state);
        }

        // Reset properties.
        setTranslationX(0f);
        setTranslationY(0f);
        setScaleX(1f);
        setScaleY(1f);

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = fullHeight;
        setLayoutParams(layoutParams);

        callbackCount = 0;
    }

    public void setAnimationListener(AnimationStateListener listener) {
        this.animationListener = listener;
    }

    /**
     * Reacts only when the count equals exactly 2, so at most one show request is sent per reset.
     * Later frames only raise the count until resetAfterAnimation clears it.
     */
    private void onFrameRendered() {
        callbackCount++;
        if (callbackCount == 2) {
            // Once two frames have been rendered, show the preview.
            if (currentState == 0) {
                handler.requestShow();
            }
        }
    }

    private void showPreview() {
        setVisibility(View.VISIBLE);

        // The observer is needed only until the first show, so it is dropped as soon as the
        // preview is visible in state 0.
        if (currentState == 0) {
            RenderManager.getInstance().removeObserver(renderObserver);
        }
    }

    public boolean isAnimating() {
        return animatorSet != null && animatorSet.isRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters unconditionally, covering the case where the view detaches before two frames
        // arrive.
        RenderManager.getInstance().removeObserver(renderObserver);

        super.onDetachedFromWindow();
    }

    /**
     * Forwards RenderManager frame updates to the container while it is still reachable, and does
     * nothing once it has been collected.
     */
    private static class WeakRenderObserver implements RenderManager.IRenderObserver {

        private WeakReference<MirrorPreviewContainer> containerRef;

        WeakRenderObserver(MirrorPreviewContainer container) {
            this.containerRef = new WeakReference<>(container);
        }

        @Override
        public void update() {
            MirrorPreviewContainer container = containerRef.get();
            if (container != null) {
                container.onFrameRendered();
            }
        }
    }

    private static class WeakHandler extends Handler {

        private WeakReference<MirrorPreviewContainer> containerRef;

        public WeakHandler(MirrorPreviewContainer container) {
            this.containerRef = new WeakReference<>(container);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception from showPreview is caught and logged here instead of propagating out
            // of the message loop.
            try {
                switch (msg.what) {
                    // Message 1 is the only one handled; requestShow is its only sender.
                    case 1:
                        MirrorPreviewContainer container = containerRef.get();
                        if (container != null) {
                            container.showPreview();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.error("MirrorPreviewContainer", "Fail to open the camera.");
            }
        }

        public void requestShow() {
            sendEmptyMessage(1);
        }
    }

    /**
     * onAnimationStart2 fires after the state is recorded and, for state 0, after the observer is
     * registered. onAnimationEnd2 fires before the transform and height are reset.
     */
    public interface AnimationStateListener {
        void onAnimationStart2(int state);
        void onAnimationEnd2(int state);
    }
}
