/*
 * Drives a camera magnifier screen. It binds a camera preview at the seek bar's starting zoom,
 * keeps the seek bar and the zoom-in and zoom-out buttons in step with the camera's zoom, toggles
 * the flashlight, and slides the toolbar, bottom panel and flash button out of view and back. The
 * camera side calls in through setPresenter, onZoomStateChanged and onFlashStateChanged. User
 * input goes back out through the presenter's setZoomPercent and toggleFlash. The seek bar
 * callbacks and the zoom listener share lastProgress, mTracking and zoomState to tell zoom
 * direction and to avoid fighting a drag. The bars auto-hide 900 ms after the view is created and
 * toggle on each tap of the preview.
 */
package com.meizu.flyme.toolbox.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.camera.core.ZoomState;
import androidx.camera.view.PreviewView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.magnifier.CameraPresenter;
import app.magnifier.MagnifierView;
import app.magnifier.MagnifierFragmentDirections;
import app.magnifier.MagnifierCamera;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.FuncBaseActivity;
import com.meizu.flyme.toolbox.activity.MagnifierActivity;

import app.device.PermissionHelper;
import app.device.SystemBarUtils;

import app.gl.RenderConfig;

import app.renderer.BlurRendererDrawable;

import flyme.support.v7.widget.Toolbar;

public class MagnifierFragment extends Fragment implements MagnifierView, SeekBar.OnSeekBarChangeListener {
    /**
     * Records which zoom button is enlarged: 0 means neither, 1 the zoom-out button after a
     * decrease, and 2 the zoom-in button after an increase. resetScaleState puts it back to 0.
     */
    private int zoomState = 0;
    /**
     * True while the user drags the seek bar, so camera zoom updates don't move the thumb under
     * the finger.
     */
    private boolean mTracking = false;
    /**
     * Last seen seek bar progress. Each new progress is compared with it to tell the zoom
     * direction, and camera updates that match it are skipped.
     */
    private int lastProgress = 50;

    private CameraPresenter presenter;
    private PreviewView cameraPreview;
    private ImageView flashLightButton;
    private View smallScaleButton;
    private View bigScaleButton;
    private SeekBar zoomSeekBar;
    private View bottomPanel;
    private Toolbar toolbar;
    /**
     * Holds the running show or hide animation so the next toggle can cancel it. Only the show
     * listener clears it, on end.
     */
    private ViewPropertyAnimatorCompatSet animatorSet;
    private ScaleAnimation enlargeAnimation;
    private ScaleAnimation shrinkAnimation;

    /**
     * Views become GONE only once the slide-out finishes, so they stay drawn while animating.
     * showToolbar tests for GONE to know the bars are hidden.
     */
    private final ViewPropertyAnimatorListener hideListener =
            new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    toolbar.setVisibility(View.GONE);
                    bottomPanel.setVisibility(View.GONE);
                    flashLightButton.setVisibility(View.GONE);
                }
            };
    /**
     * Views become VISIBLE as the show animation starts, because a finished hide left them GONE.
     */
    private final ViewPropertyAnimatorListener showListener =
            new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    animatorSet = null;
                }

                @Override
                public void onAnimationStart(View view) {
                    toolbar.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.VISIBLE);
                    flashLightButton.setVisibility(View.VISIBLE);
                }
            };
    /**
     * Posted from onViewCreated to hide the bars 900 ms after the screen appears.
     */
    protected Runnable hideToolbarRunnable = () -> hideToolbarDelayed();

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTracking = true;
        lastProgress = seekBar.getProgress();
    }

    private void checkPermission() {
        // Runs on every resume, so a camera permission revoked while the app was away sends the
        // user back to the permission screen.
        if (!PermissionHelper.hasCameraPermission(getContext())) {
            NavController controller = Navigation.findNavController(
                    requireActivity(), R.id.fragment_container);
            controller.navigate(MagnifierFragmentDirections.actionMagnifierToPermissionsCheck());
        }
    }

    private void hideToolbarDelayed() {
        MagnifierActivity activity = (MagnifierActivity) getActivity();
        if (activity == null) return;
        // Does nothing unless the activity allows toolbar and navigation bar handling and has an
        // action bar.
        if (activity.canProcessToolbarNavigationBar()
                && activity.getSupportActionBar() != null) {

            if (!activity.isWindowMode()) {
                SystemBarUtils.setNavigationBarDarkIcons(activity.getWindow(), false);
            }
            hideToolbar();
        }
    }

    private boolean onPreviewTouch(View view, MotionEvent motionEvent) {
        // Only the finger-up event toggles the bars. Returning false leaves the event unconsumed,
        // so the preview's own touch handling still receives it.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            toggleToolbar();
        }
        return false;
    }

    private void clearScaleAnimations() {
        smallScaleButton.clearAnimation();
        bigScaleButton.clearAnimation();
    }

    private void resetScaleState() {

        FuncBaseActivity activity = (MagnifierActivity) getActivity();
        if (activity == null) return;

        // Shrinks whichever button was enlarged back to normal size and logs which direction was
        // used. In state 0 nothing animates and nothing is logged.
        if (zoomState == 2) {
            smallScaleButton.setAnimation(null);
            bigScaleButton.startAnimation(shrinkAnimation);
            activity.buildUsageStats("click_magnifier_scale_zoom", "magnifier_enlarge_zoom");
        }
        if (zoomState == 1) {
            bigScaleButton.setAnimation(null);
            smallScaleButton.startAnimation(shrinkAnimation);
            activity.buildUsageStats("click_magnifier_scale_zoom", "magnifier_shrink_zoom");
        }
        zoomState = 0;
    }

    @Override
    public void setPresenter(CameraPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onFlashStateChanged(Integer flashState) {
        FuncBaseActivity activity = (MagnifierActivity) getActivity();
        if (activity == null) return;
        // Flash state 1 shows the on icon with the "close" description; any other value shows the
        // off icon. A usage event is logged only when the flash turns on.
        if (flashState == 1) {
            flashLightButton.setContentDescription(
                getResources().getString(R.string.magnifier_flash_light_close));
            flashLightButton.setImageDrawable(getResources()
                .getDrawable(R.drawable.magnifier_flashlight_on));
            activity.buildUsageStats("click_magnifier_flashlight");
        } else {
            flashLightButton.setContentDescription(
                getResources().getString(R.string.magnifier_flash_light_open));
            flashLightButton.setImageDrawable(getResources()
                .getDrawable(R.drawable.magnifier_flashlight_off));
        }
    }

    @Override
    public void onZoomStateChanged(ZoomState zoomState) {
        float zoomRatio = zoomState.getZoomRatio();
        float maxZoomRatio = zoomState.getMaxZoomRatio();
        float minZoomRatio = zoomState.getMinZoomRatio();
        // Maps the zoom ratio linearly onto the seek bar range. With min 1, max 8, ratio 4.5 and a
        // bar max of 100, progress is 3.5 / 7 × 100 = 50.
        int progress = (int) ((zoomRatio - minZoomRatio)
                / (maxZoomRatio - minZoomRatio) * zoomSeekBar.getMax());
        // A programmatic setProgress reaches onProgressChanged with fromUser false. The buttons
        // animate, but the zoom is not sent back to the camera. The update is skipped entirely
        // while the user drags.
        if (progress != lastProgress && !this.mTracking) {
            zoomSeekBar.setProgress(progress);
        }
    }

    @SuppressLint("RestrictedApi")
    public void hideToolbar() {
        // Cancels a running show so the two animations don't drive the same properties at once.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // Only visible bars are hidden. The toolbar moves up by its own height and the bottom
        // panel down by its own height, and the hide listener makes them GONE after 250 ms.
        if (toolbar.getVisibility() == View.VISIBLE) {
            float hiddenToolbarY = -toolbar.getHeight();
            float bottomPanelY = bottomPanel.getHeight();

            ViewPropertyAnimatorCompatSet set = new ViewPropertyAnimatorCompatSet();

            // hide toolbar
            ViewPropertyAnimatorCompat action = ViewCompat.animate(toolbar)
                    .translationY(hiddenToolbarY);
            action.setInterpolator(FuncBaseActivity.INTERPOLATOR_TRANSLATION_HIDE);
            set.play(action);
            set.play(ViewCompat.animate(toolbar).alpha(0f));
            // hide bottom panel
            ViewPropertyAnimatorCompat actionBottom = ViewCompat.animate(bottomPanel)
                    .translationY(bottomPanelY);
            actionBottom.setInterpolator(FuncBaseActivity.INTERPOLATOR_TRANSLATION_HIDE);
            set.play(actionBottom);
            // hide flash light button
            set.play(ViewCompat.animate(flashLightButton).alpha(0f));
            set.setInterpolator(FuncBaseActivity.INTERPOLATOR_ALPHA);
            set.setDuration(250);
            set.setListener(hideListener);
            set.start();
            animatorSet = set;
        }
    }

    public void onClick(View view) {
        if (presenter == null && zoomSeekBar == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.flash_light:
                presenter.toggleFlash();
                break;
            case R.id.img_scale_big:
                // Each click steps the zoom by a tenth of the range from the current thumb
                // position. Progress 95 of 100 gives 1.05, which is clamped to 1.0.
                float percent = (float) zoomSeekBar.getProgress() / zoomSeekBar.getMax() + 0.1f;
                percent = percent > 1.0f ? 1.0f : percent;
                presenter.setZoomPercent(percent, true);
                // Clicks end with the buttons back at normal size, the same way a drag ends in
                // onStopTrackingTouch.
                resetScaleState();
                break;
            case R.id.img_scale_small:
                // Zoom-out steps down a tenth. Progress 5 of 100 gives -0.05, which is clamped to
                // 0.
                float percentSmall =
                        (float) zoomSeekBar.getProgress() / zoomSeekBar.getMax() - 0.1f;
                percentSmall = percentSmall < 0 ? 0f : percentSmall;
                presenter.setZoomPercent(percentSmall, true);
                resetScaleState();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_magnifier, container, false);
    }


    @Override
    public void onPause() {
        super.onPause();
        clearScaleAnimations();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Rising progress enlarges the zoom-in button. If the zoom-out button was enlarged (state
        // 1), it shrinks back; from state 0 there is nothing to undo. Further rises in state 2
        // change nothing.
        if (progress > lastProgress && (zoomState == 1 || zoomState == 0)) {
            if (zoomState == 0) {
                smallScaleButton.setAnimation(null);
            } else {
                smallScaleButton.startAnimation(shrinkAnimation);
            }
            bigScaleButton.startAnimation(enlargeAnimation);
            zoomState = 2;
        }
        // Mirror of the rising case: falling progress enlarges the zoom-out button and shrinks the
        // zoom-in button if it was enlarged.
        if (progress < lastProgress && (zoomState == 2 || zoomState == 0)) {
            if (zoomState == 0) {
                bigScaleButton.setAnimation(null);
            } else {
                bigScaleButton.startAnimation(shrinkAnimation);
            }
            smallScaleButton.startAnimation(enlargeAnimation);
            zoomState = 1;
        }
        lastProgress = progress;
        // Only user drags push the zoom to the presenter, as a fraction of the bar. Progress 30 of
        // 100 sends 0.3.
        if (fromUser) {
            float percent = (float) progress / zoomSeekBar.getMax();
            presenter.setZoomPercent(percent, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermission();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTracking = false;
        // Shrinks whichever button the drag enlarged once the finger lifts.
        resetScaleState();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MagnifierActivity activity = (MagnifierActivity) getActivity();

        Context context = activity.getApplicationContext();

        // The toolbar belongs to the activity, not this fragment's layout, and it is what the hide
        // and show animations move.
        toolbar = activity.getToolbar();

        cameraPreview = view.findViewById(R.id.magnifier_preview);
        cameraPreview.setOnTouchListener(this::onPreviewTouch);
        flashLightButton = view.findViewById(R.id.flash_light);
        flashLightButton.setOnClickListener(this::onClick);

        zoomSeekBar = view.findViewById(R.id.seekbar);
        zoomSeekBar.setOnSeekBarChangeListener(this);
        // Key presses move the thumb by 5.
        zoomSeekBar.setKeyProgressIncrement(5);

        smallScaleButton = view.findViewById(R.id.img_scale_small);
        smallScaleButton.setOnClickListener(this::onClick);

        bigScaleButton = view.findViewById(R.id.img_scale_big);
        bigScaleButton.setOnClickListener(this::onClick);

        // The render configuration is initialized before the blur background drawable is created.
        RenderConfig.init(context);
        bottomPanel = view.findViewById(R.id.bottom_panel);
        bottomPanel.setOnClickListener(this::onClick);
        BlurRendererDrawable background = new BlurRendererDrawable();
        background.setColor(0xa0a0a);
        background.setDither(true);
        bottomPanel.setBackground(background);

        // Both scale animations pivot on the view centre, between 1 and 1.3. Fill-after keeps the
        // final size, so an enlarged button stays enlarged until shrinkAnimation runs on it.
        enlargeAnimation =
                new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        enlargeAnimation.setFillAfter(true);
        enlargeAnimation.setDuration(300);
        shrinkAnimation =
                new ScaleAnimation(1.3f, 1f, 1.3f, 1f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setFillAfter(true);
        shrinkAnimation.setDuration(300);

        // When a navigation bar exists, the bottom panel grows by the bar's height. The cast
        // requires the panel's parent to be a RelativeLayout.
        if (SystemBarUtils.hasNavigationBar(activity)) {
            RelativeLayout.LayoutParams llp =
                    (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
            int navigationBarHeight = SystemBarUtils.getNavigationBarHeight(activity);
            llp.height += navigationBarHeight;
            bottomPanel.setLayoutParams(llp);
        }

        // Posted on the bottom panel so it runs on the UI thread after 900 ms.
        bottomPanel.postDelayed(hideToolbarRunnable, 900);

        // Seeds lastProgress from the bar so the first change has the right reference. The same
        // fraction is passed to the camera as its starting zoom percent.
        lastProgress = zoomSeekBar.getProgress();
        float percent = (float) lastProgress / zoomSeekBar.getMax();

        // COMPATIBLE makes PreviewView render through a TextureView.
        cameraPreview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        new MagnifierCamera(context, this).bindPreview(this, cameraPreview, percent);
    }

    public void toggleToolbar() {

        MagnifierActivity activity = (MagnifierActivity) getActivity();
        if (activity == null) return;
        // Mid-animation the toolbar is still VISIBLE, because hide sets GONE only at its end and
        // show sets VISIBLE at its start. A tap during either animation therefore hides the bars.
        if (activity.canProcessToolbarNavigationBar() && toolbar != null) {
            if (toolbar.getVisibility() == View.VISIBLE) {
                if (!activity.isWindowMode()) {
                    SystemBarUtils.setNavigationBarDarkIcons(activity.getWindow(), false);
                }
                hideToolbar();
            } else if (toolbar.getVisibility() == View.GONE) {
                // Dark navigation icons are restored before showing, in window mode too.
                SystemBarUtils.setNavigationBarDarkIcons(activity.getWindow(), true);
                showToolbar();
            }
        }
    }

    // set Toolbar as on display
    @SuppressLint("RestrictedApi")
    public void showToolbar() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // Views are first placed at the hidden offsets with zero alpha, so the slide-in starts
        // from where the hide left them.
        if (toolbar.getVisibility() == View.GONE) {
            float hiddenToolbarY = -toolbar.getHeight();
            float hiddenBottomPanelY = bottomPanel.getHeight();
            ViewCompat.setTranslationY(toolbar, hiddenToolbarY);
            ViewCompat.setTranslationY(bottomPanel, hiddenBottomPanelY);
            ViewCompat.setAlpha(toolbar, 0f);
            ViewCompat.setAlpha(flashLightButton, 0f);
            ViewPropertyAnimatorCompatSet set = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat action = ViewCompat.animate(toolbar).translationY(0);
            action.setInterpolator(FuncBaseActivity.INTERPOLATOR_TRANSLATION_SHOW);
            set.play(action);
            set.play(ViewCompat.animate(toolbar).alpha(1f));
            set.play(ViewCompat.animate(flashLightButton).alpha(1f));
            ViewPropertyAnimatorCompat bottomAction =
                    ViewCompat.animate(bottomPanel).translationY(0);
            bottomAction.setInterpolator(FuncBaseActivity.INTERPOLATOR_TRANSLATION_SHOW);
            set.play(bottomAction);
            ViewCompat.animate(bottomPanel).alpha(1f);
            set.setInterpolator(FuncBaseActivity.INTERPOLATOR_ALPHA);
            set.setDuration(250);
            // The show listener makes the views visible at the start and clears animatorSet at the
            // end.
            set.setListener(showListener);
            set.start();
            animatorSet = set;
        }
    }
}
