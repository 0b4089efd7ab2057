/*
 * Provides a base Activity that places each subclass's layout inside a shared frame, with a
 * toolbar offset below the status bar, and gates the lifecycle on a permission flag. onCreate
 * inflates the base layout and sets up the toolbar and window colors. It then either calls
 * onChildCreate, or redirects to the main page and finishes. Later lifecycle callbacks forward to
 * the onChildX hooks only while mHasPermission is true. Taps that no child consumes call
 * handleContentTouch, and processToolbar toggles the toolbar with a slide-and-fade animation
 * tracked in mAnimation. Usage analytics are reported under mPageName.
 */
package com.meizu.flyme.toolbox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.meizu.flyme.toolbox.R;

import app.device.Interpolators;
import app.device.DeviceUtils;
import app.device.SystemBarUtils;
import app.device.AnalyticsTracker;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;
import flyme.support.v7.widget.Toolbar;

import app.reflect.ReflectInvoker;

public abstract class FuncBaseActivity extends AppCompatActivity {
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Duration in milliseconds, applied to the whole translation-plus-alpha set in both
     * showToolbar and hideToolbar.
     */
    public static final int TOOLBAR_ANIMATION_DURATION = 250;
    public static final Interpolator INTERPOLATOR_TRANSLATION_HIDE = Interpolators.standardInterpolator;
    public static final Interpolator INTERPOLATOR_TRANSLATION_SHOW = PathInterpolatorCompat.create(0.0F, 0.33F, 0.0F, 1.0F);
    public static final Interpolator INTERPOLATOR_ALPHA = Interpolators.emphasizedInterpolator;
    /**
     * Page name passed to every analytics call; it stays null unless a subclass assigns it.
     */
    protected String mPageName;
    /**
     * Container that receives subclass content. It is null until onCreate looks it up, and the
     * setContentView overloads and addContentView do nothing while it is null.
     */
    private FrameLayout mBaseContent;
    private Toolbar mToolbar;
    /**
     * Animation set currently running for the toolbar. It is cancelled before a new show or hide
     * starts, so two sets never drive the same view at once.
     */
    private ViewPropertyAnimatorCompatSet mAnimation;
    private boolean mIsAccessibilityEnable = false;
    protected boolean mHasPermission = false;
    /**
     * Set in onSaveInstanceState and cleared in onResume, only when permission is held;
     * onBackPressed is ignored while it is true.
     */
    private boolean hasSaveInstanceState = false;
    private ActivityManager mActivityManager = null;

    private static final String START_FORM_HOME = "start_from_home";
    private static final String TOOLBOX_SHARED_PREFS = "toolbox_shared_prefs";
    private static final String TOOLBOX_PERMISSION = "toolbox_permission";
    /**
     * Scaled touch slop, read in onCreate; movement beyond it in either axis turns a touch from a
     * tap into a drag.
     */
    private int mTouchSlop;
    private boolean mHadMoved;
    private float mTouchX;
    private float mTouchY;

    class MyToolbarManager {
        /**
         * Looks up the platform dimension "status_bar_height" and returns 0 when that resource
         * does not exist.
         */
        private int getStatusBarHeight() {
            int statusBarHeight = 0;
            int vRet = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (vRet > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(vRet);
            }

            Log.i(TAG, "getStatusBarHeight = " + statusBarHeight);
            return statusBarHeight;
        }

        /**
         * Turns dark navigation bar icons off; the status bar itself is not touched.
         */
        void hideStatusBar() {
            SystemBarUtils.setNavigationBarDarkIcons(getWindow(), false);
        }

        void showStatusBar() {
            SystemBarUtils.setNavigationBarDarkIcons(getWindow(), true);
        }
    }

    final MyToolbarManager myToolbarManager = new MyToolbarManager();

    /**
     * Marks the toolbar GONE only after the hide animation ends. This keeps it drawn while it
     * slides and fades, and lets processToolbar and showToolbar later see it as hidden.
     */
    final ViewPropertyAnimatorListener mHideListener = new ViewPropertyAnimatorListenerAdapter() {
        public void onAnimationEnd(View view) {
            mToolbar.setVisibility(View.GONE);
        }
    };

    /**
     * Makes the toolbar visible at the start of the show animation so the fade-in is drawn, then
     * clears mAnimation when it ends.
     */
    final ViewPropertyAnimatorListener mShowListener = new ViewPropertyAnimatorListenerAdapter() {
        public void onAnimationEnd(View view) {
            mAnimation = null;
        }

        public void onAnimationStart(View view) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Wraps hideToolbarAndSystemUi as a Runnable so it can be handed to code that takes one.
     */
    protected Runnable mAutoHideControlPanels = this::hideToolbarAndSystemUi;

    private void initToolbar() {
        // If the layout has no base_toolbar view, mToolbar stays null and no action bar is
        // installed.
        mToolbar = findViewById(R.id.base_toolbar);
        if (mToolbar == null) {
            return;
        }

        try {
            // The cast assumes a FrameLayout parent; any failure is printed and skipped, leaving
            // the default margin.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mToolbar.getLayoutParams();
            // The top margin pushes the toolbar below the status bar, which otherwise overlaps it.
            layoutParams.topMargin = myToolbarManager.getStatusBarHeight();
            mToolbar.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.mz_titlebar_ic_back_toolbox);
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.toolbox_window_head_f11);
        actionBar.setBackgroundDrawable(drawable);
    }

    /**
     * Recomputes the status bar height before each animation and calls setLayoutParams only when
     * the margin differs, which avoids a relayout when nothing changed.
     */
    private void reInitToolbarTop() {
        try {
            int statusBarHeight = myToolbarManager.getStatusBarHeight();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mToolbar.getLayoutParams();
            if (statusBarHeight != layoutParams.topMargin) {
                layoutParams.topMargin = statusBarHeight;
                mToolbar.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent to the main page as the "subActivity" extra by startMainPage.
     */
    public abstract String getClassName();

    /**
     * Runs only when setFullScreen returns false and the device has a navigation bar.
     */
    private void setupNavigationBar() {
        if (SystemBarUtils.hasNavigationBar(this)) {
            Window window = getWindow();
            if (window != null) {
                DeviceUtils.applyNavigationBarColor(window, 0);
            }
        }
    }

    @Override
    public int mzNightModeUseOf() {
        return 0;
    }

    /**
     * Bypasses the overridden setContentView, so the base layout goes into the window itself while
     * subclass layouts go into mBaseContent.
     */
    private void superSetContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if (mBaseContent != null) {
            mBaseContent.addView(view, layoutParams);
        }
    }

    public void buildUsageStats(String event, String param) {
        AnalyticsTracker.getInstance(getApplicationContext()).trackEvent(event, mPageName, param);
    }

    public void buildUsageStats(String event) {
        buildUsageStats(event, null);
    }

    /**
     * Subclasses return false to disable tap detection and every toolbar show, hide and toggle
     * method.
     */
    public boolean canProcessToolbarNavigationBar() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched to the views first; the result tells whether any child consumed
        // it.
        boolean result =  super.dispatchTouchEvent(event);
        if (!canProcessToolbarNavigationBar()) {
            return result;
        }

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = x;
                mTouchY = y;
                mHadMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 8 px, a down at (100,100) followed by a move to
                // (105,109) gives dy 9 > 8, so the touch counts as moved.
                if (Math.abs(x - mTouchX) > mTouchSlop || Math.abs(y - mTouchY) > mTouchSlop) {
                    mHadMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap reaches handleContentTouch only when no view consumed the up event and the
                // finger stayed within the slop.
                if (!result && !mHadMoved) {
                    handleContentTouch();
                }
                // mHadMoved is cleared on ACTION_UP and again on ACTION_DOWN.
                mHadMoved = false;
                break;
        }

        return result;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Requires a non-null, laid-out toolbar; before the first layout getHeight is 0, so only the
     * status bar height is returned.
     */
    public int getToolbarAndStatusBarHeight() {
        return mToolbar.getHeight() + myToolbarManager.getStatusBarHeight();
    }

    /**
     * Called for unconsumed taps; dispatchTouchEvent ignores the return value, which subclasses
     * may use when overriding.
     */
    protected boolean handleContentTouch() {
        if (! canProcessToolbarNavigationBar()) {
            return false;
        }

        return true;
    }

    @SuppressLint("RestrictedApi")
    public void hideToolbar() {
        if (! canProcessToolbarNavigationBar()) {
            return;
        }

        if (mAnimation != null) {
            mAnimation.cancel();
        }

        // Only a visible toolbar is animated out; a GONE toolbar needs no hide.
        if (mToolbar.getVisibility() == View.VISIBLE) {
            reInitToolbarTop();
            // Example: a toolbar whose top is 72 px gets translationY -72, which moves its top
            // edge to the parent's top while it fades to alpha 0.
            float y = - mToolbar.getTop();
            mAnimation = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat translationAnimator = ViewCompat.animate(this.mToolbar).translationY(y);
            translationAnimator.setInterpolator(INTERPOLATOR_TRANSLATION_HIDE);
            this.mAnimation.play(translationAnimator);
            ViewPropertyAnimatorCompat alphaAnimator = ViewCompat.animate(this.mToolbar).alpha(0.0F);
            alphaAnimator.setInterpolator(INTERPOLATOR_ALPHA);
            this.mAnimation.play(alphaAnimator);
            this.mAnimation.setDuration(TOOLBAR_ANIMATION_DURATION);
            this.mAnimation.setListener(mHideListener);
            this.mAnimation.start();
        }
    }

    protected void hideToolbarAndSystemUi() {
        if (! canProcessToolbarNavigationBar()) {
            return;
        }
        // In window mode the navigation bar icons are left unchanged and only the toolbar hides.
        if (!isWindowMode()) {
            myToolbarManager.hideStatusBar();
        }
        hideToolbar();
        Log.d(TAG, " , hideToolbarAndSystemUi");
    }

    /**
     * Subclasses returning false are redirected to the main page from onCreate instead of running
     * onChildCreate.
     */
    protected boolean isAlwaysAllowPermission() {
        return true;
    }

    /**
     * Returns false before onCreate sets mActivityManager, and whenever the reflective call
     * throws, including a null result that fails to unbox.
     */
    public boolean isWindowMode() {
        boolean isWindowMode = false;
        try {
            if (mActivityManager == null) {
                return false;
            }

            // ActivityManager.isWindowMode(Activity) is called reflectively
            Boolean invoke = (Boolean) ReflectInvoker.invokeMethod(mActivityManager, "isWindowMode", new Class[]{Activity.class}, new Object[]{this});
            isWindowMode = invoke.booleanValue();
        } catch (Exception e) {
        }
        return isWindowMode;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed after state has been saved, until the next onResume clears the flag.
        if (!hasSaveInstanceState) {
            super.onBackPressed();
        }
    }

    /**
     * Empty lifecycle hooks for subclasses; the base class calls each one only when mHasPermission
     * is true.
     */
    protected void onChildCreate(Bundle savedInstanceState) {
    }

    protected void onChildDestroy() {
    }

    protected void onChildPause() {
    }

    protected void onChildRestart() {
    }

    protected void onChildResume() {
    }

    protected void onChildStart() {
    }

    protected void onChildStop() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the hidden toolbar and icon state after a configuration change if the toolbar
        // was not visible.
        if (!isWindowMode() && getToolbar().getVisibility() != View.VISIBLE) {
            hideToolbarAndSystemUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided once, before anything else, and read by every later lifecycle callback.
        mHasPermission = isAlwaysAllowPermission();

        super.onCreate(savedInstanceState);
        this.superSetContentView(R.layout.activity_func_base);
        // isWindowMode returns false until this assignment.
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        {
            Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.toolbox_window_head_f11);
            Window window = getWindow();
            window.setBackgroundDrawable(drawable);
            window.setStatusBarColor(0xff000000);
        }
        // Must run after the base layout is set, because it looks up base_toolbar inside that
        // layout.
        this.initToolbar();

        if (!setFullScreen()) {
            this.setupNavigationBar();
        }

        if (SystemBarUtils.hasNavigationBar(this)) {
            SystemBarUtils.setTransparentNavigationBar(getWindow(), 0);
        }

        // Looked up after the base layout is set, so subclasses should call setContentView from
        // onChildCreate, which runs later in this method.
        this.mBaseContent = this.findViewById(R.id.base_content);

        // Settings and launches carrying start_from_home=true are not counted as "click_shortcut".
        if (((Object) this) instanceof SettingsActivity
                || getIntent().getBooleanExtra(START_FORM_HOME, false)) {

        } else {
            buildUsageStats("click_shortcut");
        }
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        // Without permission, the activity hands off to the main page and finishes. onChildCreate
        // never runs, and the other hooks are skipped by the same flag.
        if (mHasPermission) {
            this.onChildCreate(savedInstanceState);
        } else {
            startMainPage();
            finish();
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitleTextColor(Color.WHITE);
        }
        // Runs last, so this color overrides the navigation bar colors applied earlier in
        // onCreate.
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_bar_color_transparent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHasPermission) {
            onChildDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is logged as "click_back" and treated as a normal back press, so
        // the saved-state guard applies.
        if (item.getItemId() == android.R.id.home) {
            buildUsageStats("click_back");
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHasPermission) {
            onChildPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mHasPermission) {
            onChildRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHasPermission) {
            // Reset here because the activity is interactive again after resuming.
            hasSaveInstanceState = false;
            AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Cached on each resume and read by sendAccessibilityEvent, so events are skipped
            // while accessibility is off.
            mIsAccessibilityEnable = accessibilityManager.isEnabled();
            onChildResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        hasSaveInstanceState = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mHasPermission) {
            AnalyticsTracker.getInstance(getApplicationContext()).onPageStart(mPageName);
            onChildStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mHasPermission) {
            AnalyticsTracker.getInstance(getApplicationContext()).onPageStop(mPageName);
            onChildStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isWindowMode()) {
            myToolbarManager.showStatusBar();
        }
    }

    public void processToolbar() {
        if (! canProcessToolbarNavigationBar()) {
            return;
        }

        if (mToolbar == null) {
            return;
        }

        // Only VISIBLE and GONE toggle; an INVISIBLE toolbar is left as it is.
        switch (mToolbar.getVisibility()) {
            case View.VISIBLE:
                Log.d(TAG, "processToolbar: visibility = VISIBLE");
                hideToolbarAndSystemUi();
                break;
            case View.GONE:
                Log.d(TAG, "processToolbar: visibility = GONE");
                myToolbarManager.showStatusBar();
                showToolbar();
                break;
        }
    }

    /**
     * Overwrites the view's content description before sending, so the spoken text is the given
     * description.
     */
    public void sendAccessibilityEvent(View view, int eventType, String description) {
        if (!this.mIsAccessibilityEnable) {
            return;
        }

        if (view == null) {
            return;
        }

        view.setContentDescription(description);
        view.sendAccessibilityEvent(eventType);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        if (mBaseContent != null) {
            // Existing children are removed first, so each call replaces the content rather than
            // stacking on it.
            mBaseContent.removeAllViews();
            getLayoutInflater().inflate(layoutResID, mBaseContent);
        }
    }

    @Override
    public void setContentView(View view) {
        if (mBaseContent != null) {
            mBaseContent.removeAllViews();
            mBaseContent.addView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        if (mBaseContent != null) {
            mBaseContent.removeAllViews();
            mBaseContent.addView(view, layoutParams);
        }
    }

    protected boolean setFullScreen() {
        return false;
    }

    @SuppressLint("RestrictedApi")
    public void showToolbar() {
        if (! canProcessToolbarNavigationBar()) {
            return;
        }

        if (mAnimation != null) {
            mAnimation.cancel();
        }

        // Only a GONE toolbar is brought back; one still visible or mid-hide is left where the
        // cancelled animation stopped.
        if (mToolbar.getVisibility() == View.GONE) {
            reInitToolbarTop();
            // Starts one toolbar-top distance above its final place and fully transparent, then
            // animates to translation 0 and alpha 1.
            float from = - mToolbar.getTop();
            ViewCompat.setTranslationY(mToolbar, from);
            ViewCompat.setAlpha(mToolbar, 0.0F);
            mAnimation = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat translationAnimator = ViewCompat.animate(mToolbar).translationY(0.0F);
            translationAnimator.setInterpolator(INTERPOLATOR_TRANSLATION_SHOW);
            mAnimation.play(translationAnimator);
            ViewPropertyAnimatorCompat alphaAnimator = ViewCompat.animate(mToolbar).alpha(1.0F);
            alphaAnimator.setInterpolator(INTERPOLATOR_ALPHA);
            mAnimation.play(alphaAnimator);
            mAnimation.setDuration(TOOLBAR_ANIMATION_DURATION);
            mAnimation.setListener(mShowListener);
            mAnimation.start();
        }
    }

    protected void startMainPage() {
        // The caller's selected tab is forwarded, or -1 when the intent has none.
        int selected = getIntent().getIntExtra("selected_tab", -1);
        Intent intent = new Intent(this, ToolBoxActivity.class);
        intent.putExtra("subActivity", getClassName());
        intent.putExtra("selected_tab", selected);
        intent.setAction("android.intent.action.VIEW");
        // CLEAR_TOP reuses an existing ToolBoxActivity in the task and finishes any activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
