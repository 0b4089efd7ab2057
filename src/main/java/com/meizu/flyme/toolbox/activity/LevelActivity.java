/*
 * Shows a spirit level driven by the orientation sensor, and switches to a portrait view over a
 * back-camera preview when the pitch passes 50 degrees. Each sensor event passes pitch and roll to
 * the level view and sends a centring vibration when the view first reports level. Once 1.5
 * seconds have passed since the first event, an event may also start a cross-fade between the two
 * views. In portrait mode, a roll held at 89 degrees or more is confirmed by a runnable that
 * compares two rounded readings 100 ms apart, then posts a feedback message to the handler. The
 * camera is bound on resume if permission is granted, and a denial finishes the activity.
 */
package com.meizu.flyme.toolbox.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.bizcore.mirror.MirrorXFragment;
import com.meizu.flyme.toolbox.util.ThreadUtils;
import com.meizu.flyme.toolbox.widget.LevelView;
import com.meizu.flyme.toolbox.widget.PortraitView;

import app.device.DeviceUtils;
import app.device.PermissionHelper;
import app.device.SystemBarUtils;

import java.lang.ref.WeakReference;

public class LevelActivity extends FuncBaseActivity {
    private final String[] mPermissions = {Manifest.permission.CAMERA};
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Created in init and also used to run the delayed feedback check and the auto-hide runnable,
     * so it exists before onChildResume registers the sensor listener.
     */
    public LevelHandler mHandler;
    private SensorManager Sensormanager;
    private Sensor mOriSensor;
    private PermissionHelper mPermissionHelper;
    private LevelView mLevel;
    private PortraitView mProtrait;
    private View mMaskView;
    private Vibrator mVibrator;
    /**
     * Absolute roll rounded to whole degrees, so -89.6 becomes 90.
     */
    private double mRoll;
    /**
     * Copy of mRoll taken when a feedback check starts, and compared with mRoll 100 ms later.
     */
    private double mRollStamp;
    private boolean mIsProtrait;
    /**
     * Zero means no event has arrived since the last resume. onChildResume resets it, so portrait
     * switching waits 1500 ms after each resume.
     */
    private double mStartTime = 0;
    /**
     * Limits transitions to at most one per 1500 ms.
     */
    private double mLastTransitionTime = 0;
    private double mCurrentTime;
    /**
     * True while a feedback check or its feedback message is pending, which blocks new checks.
     */
    private boolean mIsCheckingForFeedback = false;
    /**
     * Set once a steady roll is confirmed, so later events keep colour change on without starting
     * a new check.
     */
    private boolean mIsPermanent = false;
    /**
     * Lets only one vibration happen per steady hold. It is cleared again when the roll moves more
     * than 1 degree from the stamp.
     */
    private boolean mLock = false;
    /**
     * isLevel from the previous event, so centring feedback fires only on the change from not
     * level to level.
     */
    private boolean mIsCenter = false;
    /**
     * Set by the camera setup listener, and required before entering portrait mode.
     */
    private boolean mCanShowCamera=false;
    private PreviewView mPreviewView;
    private ProcessCameraProvider mCameraProvider = null;
    private ImageCapture mImageCapture = null;
    private static final int UPDATE_UI_IF_NEED = 1;
    private static final int PEFORM_FEEDBACK = 2;
    private static final int CENTER_FEEDBACK = 3;
    private final SensorEventListener myListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For TYPE_ORIENTATION, values[1] is pitch and values[2] is roll, in degrees.
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float pitch = event.values[1];
                float roll = event.values[2];
                if (mStartTime == 0)
                    mStartTime = System.currentTimeMillis();
                mCurrentTime = System.currentTimeMillis();
                // This model gets no portrait switching, and onChildResume also skips camera setup
                // for it.
                if (!DeviceUtils.isModelM2521()) {
                    if (mCurrentTime - mStartTime > 1500)
                        showProtraitIfNeed(pitch, roll);
                }
                mLevel.updateAngles(pitch, roll);
                // When isLevel goes from false to true, one message is sent. Staying level sends
                // nothing more until the view leaves level and returns to it.
                if (mLevel.isLevel && !mIsCenter)
                    mHandler.sendEmptyMessage(CENTER_FEEDBACK);
                mIsCenter = mLevel.isLevel;
                mRoll = Math.round(Math.abs(roll));
                performFeedbackIfNeed();
                mProtrait.setAngle(roll);
            }
        }
    };
    /**
     * Runs 100 ms after performFeedbackIfNeed. If the rounded roll has not changed, the feedback
     * message clears mIsCheckingForFeedback later; otherwise it is cleared here so the next event
     * can start a new check.
     */
    final Runnable checkForFeedback = new Runnable() {
        @Override
        public void run() {
            if (mRoll == mRollStamp) {
                mHandler.sendEmptyMessage(PEFORM_FEEDBACK);
                mIsPermanent = true;
            } else {
                mIsPermanent = false;
                mIsCheckingForFeedback = false;
            }
        }
    };

    private void displayTransition() {
        // Throttle: a transition started less than 1500 ms ago blocks a new one.
        if (mLastTransitionTime != 0
                && System.currentTimeMillis() - mLastTransitionTime < 1500)
            return;

        // Skips when the level view's visibility does not match the current mode, for example
        // portrait mode while the level view is still visible.
        if ((!mIsProtrait && mLevel.getVisibility() != View.VISIBLE)
                || (mIsProtrait && mLevel.getVisibility() == View.VISIBLE))
            return;

        mLastTransitionTime = System.currentTimeMillis();

        // Entering portrait (mode still false) gives start 1 and end 0, so the level fades out
        // while the portrait fades in. Leaving portrait reverses this.
        final float startAlpha = mIsProtrait ? 0f : 1f;
        final float endAlpha = mIsProtrait ? 1f : 0f;

        mLevel.setVisibility(View.VISIBLE);
        mLevel.setAlpha(startAlpha);
        mProtrait.setVisibility(View.VISIBLE);
        // The portrait starts at 1 minus startAlpha, which matches the update listener's 1 -
        // value.
        mProtrait.setAlpha(endAlpha);
        mMaskView.setVisibility(View.VISIBLE);
        mMaskView.setAlpha(startAlpha);

        ValueAnimator anim = ValueAnimator.ofFloat(startAlpha, endAlpha);
        anim.setDuration(410L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                float value = (float) animator.getAnimatedValue();
                mLevel.setAlpha(value);
                mProtrait.setAlpha(1.0f - value);

                mLevel.setRollTranslationX(value);
                mMaskView.setAlpha(value);
            }
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // mIsProtrait was already flipped in onAnimationStart, so here it names the new
                // mode.
                if (mIsProtrait) {
                    mProtrait.setVisibility(View.VISIBLE);
                    mLevel.setVisibility(View.GONE);
                    mMaskView.setVisibility(View.GONE);
                    buildUsageStats("level_protrait");
                } else {
                    mProtrait.setVisibility(View.GONE);
                    mLevel.setVisibility(View.VISIBLE);
                    mMaskView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationStart(Animator arg0) {
                // Flipped at the start so sensor events during the 410 ms fade see the target
                // mode. The camera preview is opaque only in portrait mode.
                mIsProtrait = !mIsProtrait;
                mPreviewView.setAlpha(mIsProtrait ? 1f : 0f);
            }
        });
        anim.start();
    }

    /**
     * Must run after setContentView because it looks up views. It creates the handler, sensor,
     * permission helper and vibrator, then posts mAutoHideControlPanels 600 ms later.
     */
    private void init() {
        // A weak reference, so the handler does not hold the activity strongly.
        WeakReference<LevelActivity> activity = new WeakReference<LevelActivity>(this);
        mHandler = new LevelHandler(activity);
        Sensormanager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mOriSensor = Sensormanager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mLevel = findViewById(R.id.level_view);
        mProtrait = findViewById(R.id.portrait_view);
        mMaskView = findViewById(R.id.mask_view);
        mMaskView.setVisibility(View.GONE);
        mIsProtrait = false;
        
        setTitle(R.string.level);
        getSupportActionBar().setTitle(R.string.level);
        getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(getApplicationContext(),
                R.drawable.mz_dialog_background_transparent));
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        mPreviewView = findViewById(R.id.level_camera_view);
        mPreviewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // Called after the views are found, so every null guard in resetState passes.
        resetState();

        mPermissionHelper = new PermissionHelper()
                .setRationaleTitle(getString(R.string.permission_request_title,
                        getString(R.string.permission_camera)))
                .setRationaleMessage(getString(R.string.flyme_internal_app_permission_camera_text));

        mVibrator = (Vibrator) getApplication().getSystemService(
                Context.VIBRATOR_SERVICE);

        mHandler.postDelayed(mAutoHideControlPanels, 600);
    }

    /**
     * Called on each sensor event. Example: roll 89.7 rounds to 90, which is neither below 89 nor
     * yet permanent, so the stamp becomes 90 and a check is posted. If the roll is still 90 after
     * 100 ms, feedback fires and later events take the mIsPermanent branch.
     */
    private void performFeedbackIfNeed() {
        if (mIsCheckingForFeedback || !mIsProtrait) {
            mProtrait.setCanChangeColor(false);
            return;
        }
        // A move of more than 1 degree from the stamp allows the next steady hold to vibrate
        // again.
        if (Math.abs(mRoll - mRollStamp) > 1)
            mLock = false;
        // Only rounded rolls of 0, or of 89 and above, continue. Rolls of 1 to 88 reset the steady
        // state.
        if (mRoll < 89 && mRoll != 0) {
            mIsPermanent = false;
            mProtrait.setCanChangeColor(false);
            return;
        } else if (mIsPermanent) {
            mProtrait.setCanChangeColor(true);
            return;
        }
        mRollStamp = mRoll;
        mIsCheckingForFeedback = true;
        mHandler.postDelayed(checkForFeedback, 100);
    }

    /**
     * Restores level mode: the level view is opaque at full translation, the portrait is hidden,
     * and the preview stays visible but fully transparent.
     */
    private void resetState() {
        if (mLevel != null) {
            mLevel.setAlpha(1f);
            mLevel.setVisibility(View.VISIBLE);
            mLevel.setRollTranslationX(1f);
        }
        if (mProtrait != null) {
            mProtrait.setVisibility(View.GONE);
        }

        if (mPreviewView != null) {
            mPreviewView.setVisibility(View.VISIBLE);
            mPreviewView.setAlpha(0f);
        }
    }

    /**
     * Works asynchronously. The listener runs on the main executor and binds a preview and an
     * image capture to the back lens on this activity's lifecycle. mCanShowCamera becomes true on
     * success, and false on a null provider or any exception.
     */
    private void setUpCamera(Context context) {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            try {
                mCameraProvider = cameraProviderFuture.get();
                if (mCameraProvider == null) {
                    mCanShowCamera = false;
                    Log.e(TAG, "Unable to setUpCamera CameraProvider is null");
                    return;
                }
                Rect metrics = new Rect();
                // API 30 and later read the current window bounds; older versions fill the
                // rectangle from the default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    metrics = getWindowManager().getCurrentWindowMetrics().getBounds();
                } else {
                    getWindowManager().getDefaultDisplay().getRectSize(metrics);
                }
                Log.i(TAG, "Screen metrics: " + metrics.width() + " x " + metrics.height());
                // The same aspect-ratio index and display rotation are given to both use cases.
                int screenAspectRatio = MirrorXFragment.Companion.getAspectRatioIndex(metrics.width(), metrics.height());
                Log.i(TAG, "Preview aspect ratio: " + screenAspectRatio);
                int rotation = mPreviewView.getDisplay().getRotation();
                Preview preview = new Preview.Builder()
                        .setTargetAspectRatio(screenAspectRatio)
                        .setTargetRotation(rotation)
                        .build();
                // ImageCapture
                mImageCapture = new ImageCapture.Builder()
                        .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetAspectRatio(screenAspectRatio)
                        .setTargetRotation(rotation)
                        .build();
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
                // Unbinds first, so a repeat call on a later resume starts with nothing bound.
                mCameraProvider.unbindAll();
                mCameraProvider.bindToLifecycle(this, cameraSelector, preview, mImageCapture);

                preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
                mCanShowCamera=true;

            } catch (Exception e) {
                Log.e(TAG, "Unable to setUpCamera", e);
                mCanShowCamera=false;
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Uses two thresholds: enter portrait when |pitch| > 50 and the camera is ready, leave it when
     * |pitch| < 30, and both need |roll| < 40. Example: pitch -60 and roll 10 in level mode start
     * a transition, while pitch 40 in portrait mode changes nothing.
     */
    private void showProtraitIfNeed(float pitch, float roll) {
        if (((!mIsProtrait && Math.abs(pitch) > 50 && mCanShowCamera) || (mIsProtrait && Math
                .abs(pitch) < 30)) && Math.abs(roll) < 40)
            displayTransition();
    }

    /**
     * The dialog cannot be cancelled, and its only button kills the process.
     */
    private void showSensorErrorDialog() {
        Dialog dialog = new AlertDialog.Builder(LevelActivity.this)
                .setMessage(getString(R.string.sensor_error_message))
                .setPositiveButton(getString(R.string.sensor_error_cancel),
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Tries haptic feedback first, and falls back to a 50 ms vibration only if that was not done
     * and the model is not excluded. It runs on a ThreadUtils worker through WeakVibrateTask.
     */
    private void vibrate() {
        boolean performHapticFeedbackLw = DeviceUtils.performHapticIfSupported(mLevel, 31011);
        Log.d(TAG, "vibrate: performHapticFeedbackLw=" + performHapticFeedbackLw + " BuildConfig.FLAVOR= thread=" + ThreadUtils.currentThreadName());
        if (!performHapticFeedbackLw && DeviceUtils.isNotExcludedModel())
            mVibrator.vibrate(50L);
    }

    @Override
    public String getClassName() {
        return LevelActivity.class.getName();
    }

    @Override
    protected boolean handleContentTouch() {
        processToolbar();
        return true;
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        mPageName = "page_level";
        setContentView(R.layout.activity_leveling);
        init();
    }

    @Override
    protected void onChildPause() {
        Sensormanager.unregisterListener(myListener);
        resetState();
        if (mPermissionHelper != null) {
            mPermissionHelper.dismissRationale();
        }
    }

    @Override
    protected void onChildResume() {
        if (Sensormanager.registerListener(myListener, mOriSensor,
                SensorManager.SENSOR_DELAY_FASTEST)) {
            buildUsageStats("level_level");
        } else {
            showSensorErrorDialog();
        }
        mStartTime = 0;
        resetState();
        mIsProtrait = false;
        if(!DeviceUtils.isModelM2521()){
            if (PermissionHelper.hasCameraPermission(this)) {
                setUpCamera(this);
            } else {
                mPermissionHelper.requestPermissions(this, PermissionHelper.CAMERA_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Level request permission failed and finish.");
                finish();
            }
        }
    }

    @Override
    protected boolean setFullScreen(){
        return SystemBarUtils.hasNavigationBar(this);
    }

    /**
     * Handles messages on the thread whose looper it was created with, and reaches the activity
     * through the weak reference.
     */
    private static class LevelHandler extends Handler {
        WeakReference<LevelActivity> mWeakReference;

        public LevelHandler(WeakReference<LevelActivity> weakReference) {
            mWeakReference = weakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            LevelActivity activity = mWeakReference.get();
            switch (msg.what) {
                case UPDATE_UI_IF_NEED:
                    break;
                // Enables colour change and vibrates only once per lock. The checking flag is
                // cleared in every case so the next check can start.
                case PEFORM_FEEDBACK:
                    if (activity.mIsProtrait && activity.mProtrait != null) {
                        activity.mProtrait.setCanChangeColor(true);
                        if (!activity.mLock) {
                            activity.mLock = true;
                            boolean performHapticFeedbackLw = DeviceUtils.performHapticIfSupported(activity.mLevel, 31011);
                            if (!performHapticFeedbackLw && DeviceUtils.isNotExcludedModel())
                                activity.mVibrator.vibrate(50L);
                        }
                    }
                    activity.mIsCheckingForFeedback = false;
                    break;
                case CENTER_FEEDBACK:
                    // The vibration runs off this thread, in a task that holds the activity
                    // weakly.
                    ThreadUtils.execute(new WeakVibrateTask(activity));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the activity weakly and does nothing if it has already been collected.
     */
    private static class WeakVibrateTask implements Runnable{

        private WeakReference weakReference;

        WeakVibrateTask(LevelActivity activity){
            weakReference=new WeakReference(activity);
        }

        @Override
        public void run() {
            LevelActivity activity= (LevelActivity) weakReference.get();
            if (activity!=null){
                activity.vibrate();
            }
        }
    }
}
