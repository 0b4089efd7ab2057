/*
 * Shows a heart-rate measuring screen driven by sensor callbacks from the fingerprint manager.
 * Resuming the screen registers the listener and starts measuring, and pausing stops measuring,
 * unregisters the listener and resets the hint, button and animation. The listener switches the UI
 * on each status value: measuring shows the pulsing HeartView, a result shows the rate in the
 * result layout and the RoundProgressBar, failures show a specific hint, and status 0 shows an
 * alert unless a result is on screen. Flags in the activity make each analytics event fire once
 * per measuring run or per result.
 */
package com.meizu.flyme.toolbox.heart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.core.view.animation.PathInterpolatorCompat;

import app.device.AnalyticsTracker;

import com.ralmetro.fingerprint.service.RalmetroFingerprintManager;
import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.FuncBaseActivity;

public class HeartActivity extends FuncBaseActivity {

    TextView hintText;
    TextView actionButton;
    HeartView heartView;
    ViewGroup resultLayout;
    TextView rateText;
    RoundProgressBar resultCircle;

    RalmetroFingerprintManager fingerprintManager;

    /**
     * Mirrors whether HeartView is animating, so repeated measuring callbacks do not start the
     * animation again.
     */
    boolean animating = false;
    /**
     * Rate currently shown, where 0 means none is shown yet; showResult only accepts a new rate
     * while this is 0.
     */
    int lastResult = 0;
    boolean restartPending = true;
    /**
     * The two flags work as a pair: status 1 arms the result event and disarms the start event,
     * while a result, a failure or status 0 arms the start event again, so each run logs one
     * heart_start and one heart_result.
     */
    boolean startReportable = true;
    boolean resultReportable = true;

    private final RalmetroFingerprintManager.HbdCallback measureListener = new RalmetroFingerprintManager.HbdCallback() {
        @Override
        public void onHbdData(int rate, int status, int[] data) {
            // Sensor status: 1 measuring, 2 result available, 3, 4 and 5 failed
            if (status == 2) {
                // Result branch: the heart view is hidden and the rate is shown; the button stays
                // visible but not clickable.
                actionButton.setClickable(false);
                stopAnimation();
                heartView.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                showResult(rate);
                actionButton.setText(R.string.hert_test_aging);
                hintText.setText("");
                startReportable = true;
                if (resultReportable) {
                    AnalyticsTracker.getInstance(HeartActivity.this).trackEvent("heart_result", "page_heart", null);
                    resultReportable = false;
                }
            } else if (status == 1) {
                // Clearing lastResult lets the next status-2 callback display its rate.
                lastResult = 0;
                startAnimation();
                actionButton.setVisibility(View.VISIBLE);
                hintText.setText(R.string.heart_testing);
                actionButton.setClickable(false);
                actionButton.setText(R.string.heart_stop);
                resultReportable = true;
                if (startReportable) {
                    AnalyticsTracker.getInstance(HeartActivity.this).trackEvent("heart_start", "page_heart", null);
                    startReportable = false;
                }
                if (restartPending) {
                    restartPending = false;
                }
            } else if (status == 5 || status == 3 || status == 4) {
                // A failure ends the run, so the start event is armed again and any later result
                // may be shown.
                startReportable = true;
                lastResult = 0;
                actionButton.setClickable(false);
                stopAnimation();
                if (status == 3) {
                    hintText.setText(R.string.heart_faild_touch_heavy);
                } else if (status == 4) {
                    hintText.setText(R.string.heart_sign_bad);
                } else {
                    hintText.setText(R.string.heart_faild);
                }
                actionButton.setText(R.string.hert_test_aging);
            } else if (status == 0) {
                // With a result on screen, status 0 leaves the result and hint in place and only
                // makes the button clickable again.
                startReportable = true;
                lastResult = 0;
                actionButton.setClickable(true);
                if (resultLayout.getVisibility() == View.GONE) {
                    stopAnimation();
                    hintText.setText(R.string.heart_alert);
                }
            }
        }
    };

    private void initView() {
        hintText = findViewById(R.id.hint_txt);
        actionButton = findViewById(R.id.action_btn);
        heartView = findViewById(R.id.hit_ani);
        resultLayout = findViewById(R.id.result_layout);
        rateText = findViewById(R.id.rate_txt);
        resultCircle = findViewById(R.id.result_circle);
    }

    private void hideResultLayout() {
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Only the first nonzero rate after a reset is shown: with lastResult 0, rate 72 fills the
     * layout and the ring, and a later 75 is ignored until lastResult is set back to 0; a rate of
     * 0 is never shown.
     */
    private void showResult(int rate) {
        if (rate != lastResult && lastResult == 0) {
            resultLayout.setVisibility(View.VISIBLE);
            rateText.setText(String.valueOf(rate));
            resultCircle.setProgress(rate);
            lastResult = rate;
        }
    }

    /**
     * Visibility is updated on every call, but the guard keeps HeartView's cells from being reset
     * while it is already animating.
     */
    private void startAnimation() {
        heartView.setVisibility(View.VISIBLE);
        hideResultLayout();
        if (animating) {
            return;
        }
        Animation scaleAnimation = new ScaleAnimation(1.0f, 0.93f, 1.0f, 0.93f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1300);
        scaleAnimation.setRepeatCount(Integer.MAX_VALUE);
        scaleAnimation.setInterpolator(PathInterpolatorCompat.create(0.3f, 0f, 0.7f, 1f));
        heartView.setStartAnim(true);
        animating = true;
        actionButton.setText(R.string.heart_testing);
    }

    /**
     * The listener is registered before startHbd, so it is already in place when measuring begins.
     */
    private void startMeasure() {
        lastResult = 0;
        fingerprintManager.registerHbdCallback(measureListener);
        fingerprintManager.startHbd();
    }

    private void stopAnimation() {
        heartView.setStartAnim(false);
        animating = false;
    }

    /**
     * Measuring is stopped before the listener is removed.
     */
    private void stopMeasure() {
        Log.d("HeartTest_", "stopMesure");
        fingerprintManager.stopHbd();
        fingerprintManager.unregisterHbdCallback(measureListener);
    }

    /**
     * While a result is shown, the button returns to the waiting state for a new measurement;
     * otherwise it hides itself and asks for a finger. In both cases only the UI and
     * restartPending change, and the sensor keeps running.
     */
    public void actionClick(View view) {
        if (resultLayout.getVisibility() == View.VISIBLE) {
            hideResultLayout();
            hintText.setText(R.string.heart_nofinger);
            actionButton.setText(R.string.heart_stop);
            heartView.setVisibility(View.VISIBLE);
            AnalyticsTracker.getInstance(this).trackEvent("heart_restart", "page_heart", null);
        } else {
            AnalyticsTracker.getInstance(this).trackEvent("heart_stop", "page_heart", null);
            actionButton.setVisibility(View.INVISIBLE);
            hintText.setText(R.string.hint_press_finger);
        }
        restartPending = true;
    }

    @Override
    public String getClassName() {
        return HeartActivity.class.getName();
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_heart);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.heart_title);
        }
        initView();
        // The application context is used, so the manager holds no reference to this activity.
        fingerprintManager = new RalmetroFingerprintManager(getApplicationContext());
        mPageName = "page_heart";
    }

    /**
     * The UI is set back to the "press finger" state, so the next resume starts from a clean
     * screen.
     */
    @Override
    protected void onChildPause() {
        stopMeasure();
        actionButton.setVisibility(View.INVISIBLE);
        hintText.setText(R.string.hint_press_finger);
        stopAnimation();
    }

    @Override
    protected void onChildResume() {
        // Pairs with stopMeasure in onChildPause, so the listener is registered only while the
        // screen is resumed.
        startMeasure();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.heart_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it instead of the one that
        // first started the activity.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.hear_noti) {
            Intent intent = new Intent(this, HeartNoteActivity.class);
            // The extra is read by HeartNoteActivity, which lets it know it was opened from this
            // screen.
            intent.putExtra("start_from_home", true);
            startActivity(intent);
            AnalyticsTracker.getInstance(this).trackEvent("heart_explain", "page_heart", null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
