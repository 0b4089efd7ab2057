/*
 * Runs a flashlight screen that drives the camera flash through TorchController in three modes
 * held in mMode: off, a steady torch at one of three brightness levels, and a looping SOS blink
 * pattern, plus a separate flash lamp opened through MeizuCameraUtil on devices that report
 * support. Level taps are queued to a background HandlerThread (FlashHandler), SOS blinking runs
 * on its own SosThread, and UI updates come back through TorchHandle on the main looper, so mMode
 * is shared across threads and each worker loop stops by watching it change. A reference-counted
 * partial wake lock covers SOS and the lamp, and an ongoing notification is posted on pause while
 * the light is on. Any INTENT_ACTION broadcast received turns the light off, and release in
 * onChildDestroy shuts everything down before the receivers are unregistered.
 */
package com.meizu.flyme.toolbox.activity;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.util.CameraErrorDialogFactory;
import com.meizu.flyme.toolbox.util.DeviceModelUtil;
import com.meizu.flyme.toolbox.util.MeizuCameraUtil;
import com.meizu.flyme.toolbox.util.ReflectInvoker;
import com.meizu.flyme.toolbox.util.SystemFeatureUtil;
import com.meizu.flyme.toolbox.util.TorchController;
import com.meizu.flyme.toolbox.util.WindowUtil;
import com.meizu.flyme.toolbox.util.AnalyticsHelper;
import com.meizu.flyme.toolbox.widget.FlashLightView;
import com.meizu.flyme.toolbox.widget.ToggleImageButton;

import flyme.support.v7.app.b;

import java.lang.ref.WeakReference;

public class FlashLightActivity extends FuncBaseActivity implements FlashLightView.OnLevelClickListener {

    protected static final String TAG = "FlashLightActivity";

    //handler_message
    private static final int TORCH_OPENED = 10;
    /**
     * TORCH_OPENED, TORCH_CLOSED and CANCEL only re-enable the controls in TorchHandle; the SOS
     * codes also update SOS state, and MSG_RESUME and MSG_PAUSE run the delayed lifecycle work.
     */
    private static final int TORCH_CLOSED = 11;
    private static final int SOS_CLOSED = 12;
    private static final int SOS_OPENED = 15;
    private static final int MSG_CONCERT_BUTTON_CHECK = 17;
    private static final int MSG_RESUME = 18;
    private static final int MSG_PAUSE = 19;

    //mode
    private static final int MODE_CLOSE = 0;
    /**
     * mMode holds one of these three values; SosThread, showS and showO keep looping only while it
     * equals MODE_SOS.
     */
    private static final int MODE_TORCH = 1;
    private static final int MODE_SOS = 2;

    /**
     * These match the level indices of FlashLightView, with -1 meaning off;
     * getTorchLevelByViewLevel maps 0, 1 and 2 to torch levels 1, 2 and 3.
     */
    private static final int FLASH_CLOSE_LEVEL = -1;
    private static final int FLASH_LOW_LEVEL = 0;
    private static final int FLASH_MIDDLE_LEVEL = 1;
    private static final int FLASH_HIGHT_LEVEL = 2;

    /**
     * Divides the torch level 1..3 into a fraction, so level 3 becomes 3 / 3.0 = 1.0.
     */
    private static final float FLASH_LEVEL_AMOUNT = 3.0f;

    /**
     * Length in ms of each on and off phase of an S dot, doubled when the controller reports a
     * wide interval; O_TIME is the same for an O dash.
     */
    private static final long S_TIME = 200L;
    private static final long O_TIME = 1000L;

    /**
     * Broadcast action that mReceiver listens for after startService registers it.
     */
    private static final String ACTION = "android.intent.action.USER_SWITCHED";
    /**
     * Error number compared in both camera error callbacks; on a match the lamp button is
     * unchecked or the torch and SOS are stopped.
     */
    private static final int MSG_DISCONNETI = 102;
    /**
     * Sent by mReceiver for a non-zero user handle and received by mServiceReceiver, which then
     * turns the light off.
     */
    private static final String INTENT_ACTION = "com.meizu.flyme.toolbox";
    public static final String EXTRA_USER_HANDLE = "android.intent.extra.user_handle";
    private Context mContext;
    private static final int CANCEL = 16;

    private int mOwnerMode;

    private boolean mIsSupportFlashLevel = false;

    private FlashLightView mSwitchBtn;
    private ToggleImageButton mSosBtn;
    private ToggleImageButton mConcertButton;

    /**
     * Read by SosThread and the FlashHandler thread as well as the UI thread; all writes go
     * through setMode so they are logged.
     */
    private int mMode = MODE_CLOSE;
    private TorchHandle mTorchHandle;

    private SosThread mSosThread;

    private TorchController mTorchController;
    private boolean mCloseAll = false;

    /**
     * Set when SOS starts while the torch is on, so torchOff does not reset the mode to MODE_CLOSE
     * during the hand-over; cleared when SOS_OPENED is handled.
     */
    private boolean mIsNeedOpenSos = false;

    private boolean mSupportFlashLamp = false;

    /**
     * Created once by CameraErrorDialogFactory and reused; later failures show it again only when
     * it is not already showing.
     */
    private b mCameraErrorDialog;

    /**
     * Makes resume open the torch automatically on the first start; the camera-in-use callback
     * sets it back to true so a busy camera is retried on the next resume.
     */
    private boolean mIsFirstStart = false;

    /**
     * Switching SOS on moves the level view to -1 and unchecks the lamp button; switching it off
     * only sets MODE_CLOSE and lets the SOS thread wind down.
     */
    private ToggleImageButton.CheckedChangeListener mSosChangedListener = new ToggleImageButton.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(ToggleImageButton v, boolean isChecked) {
            // Controls are locked while the mode changes and unlocked again at the end of this
            // callback.
            enableSwitch(false);
            if (isChecked) {
                setMode(MODE_SOS);
                // A level other than -1 means the torch is lit, so SOS takes over from it instead
                // of starting from the off state.
                if (mSwitchBtn.getCurrentLevel() != -1) {
                    mIsNeedOpenSos = true;
                    mTorchHandle.sendEmptyMessage(SOS_OPENED);
                } else {
                    setVerticalSwitchOn();
                }
                if (mConcertButton != null) {
                    mConcertButton.setChecked(false);
                }
                showSos();
                // The level view shows off while SOS runs; resume does the same when SOS is
                // restored.
                mSwitchBtn.setCurrentLevel(-1);
                sendAccessibilityEvent(mSosBtn, AccessibilityEvent.TYPE_VIEW_SELECTED,
                        getString(R.string.lh));
                AnalyticsHelper.getInstance(mContext).trackEvent("click_torch_sos", "page_torch", null);
            } else {
                // SOS_CLOSED is sent now and again by SosThread when it exits; TorchHandle drops
                // the thread reference only once the thread has finished.
                setMode(MODE_CLOSE);
                releaseWakeLock();
                mTorchHandle.sendEmptyMessage(SOS_CLOSED);
                AnalyticsHelper.getInstance(mContext).trackEvent("click_torch_toggle", "page_torch", null);
            }
            enableSwitch(true);
        }
    };


    /**
     * Reacts to a user switch: a user handle of 0, also the default when the extra is missing,
     * sends INTENT_ACTION + ".owenrMode", and any other handle sends INTENT_ACTION, which
     * mServiceReceiver turns into a shutdown.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mOwnerMode = intent.getIntExtra(EXTRA_USER_HANDLE, 0);
            if (mOwnerMode == 0) {
                Intent intent1 = new Intent();
                intent1.setAction(INTENT_ACTION + ".owenrMode");
                sendBroadcast(intent1);
            } else {
                Intent intent1 = new Intent();
                intent1.setAction(INTENT_ACTION);
                sendBroadcast(intent1);
            }
        }
    };

    /**
     * Turns off whatever mode is running when INTENT_ACTION arrives; in SOS mode only the mode
     * changes, and SosThread sees it and exits on its own.
     */
    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case INTENT_ACTION:
                    if (mMode == MODE_TORCH) {
                        closeTorch();
                    } else if (mMode == MODE_SOS) {
                        setMode(MODE_CLOSE);
                        mCloseAll = true;
                        releaseWakeLock();
                    }
                    // The notification is cancelled in every case, including when the light was
                    // already off.
                    showNotification(false);
                    break;
                default:
                    break;
            }
        }
    };

    private static final String FLASH_LEVEL = "flash_level";
    /**
     * Reflective camera handle used only by the flash lamp; null means the lamp is closed, and
     * openFlashLamp reopens it only from that state.
     */
    private Object meizuCamera;
    /**
     * FlashHandler runs on mFlashHandlerThread, so level changes, including the SOS join in
     * onLevelReceived, never block the UI thread.
     */
    private Handler mFlashHandler;
    private HandlerThread mFlashHandlerThread;
    private static final int FLASH_MSG_LEVEL_RECEIVE = 1;

    @Override
    public String getClassName() {
        return FlashLightActivity.class.getName();
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        mContext = this;
        // Marks the first start before init, so the first resume turns the torch on.
        mIsFirstStart = true;
        setContentView(R.layout.a6);
        mSwitchBtn = (FlashLightView) findViewById(R.id.eg);
        mSwitchBtn.setOnSwitchClickListener(this);
        mSosBtn = (ToggleImageButton) findViewById(R.id.ne);
        mSosBtn.setOnCheckedChangeListener(mSosChangedListener);

        // init runs after the views are found because its listeners and the lamp button lookup use
        // them.
        init();
        AnalyticsHelper.getInstance(mContext).trackPageStart("page_torch");
        Log.d(TAG, "onChildCreate: ");
        autoHideToolbarAndSystemUi();
        getSupportActionBar().a(R.string.lq);
    }

    /**
     * Posts the base class hide runnable after 500 ms on the UI thread's looper.
     */
    void autoHideToolbarAndSystemUi() {
        new Handler().postDelayed(mAutoHideControlPanels, 500);
    }

    @Override
    protected void onChildResume() {
        Log.d(TAG, "onChildResume: ");
        // On devices that need it, resume work is delayed 500 ms through TorchHandle instead of
        // running at once.
        if (SystemFeatureUtil.needDelayLifecycle(getApplicationContext())) {
            mTorchHandle.sendEmptyMessageDelayed(MSG_RESUME, 500);
        } else {
            resume();
        }
    }

    /**
     * On the first start, in close or torch mode, the level is set to high and the torch opened; a
     * recreated activity restored in SOS mode restarts the SOS thread.
     */
    private void resume() {
        if (mMode == MODE_CLOSE && mIsFirstStart) {
            mSwitchBtn.setCurrentLevel(FLASH_HIGHT_LEVEL);
            mIsFirstStart = false;
            openTorch();
        } else if (mMode == MODE_SOS) {
            showSos();
            mSwitchBtn.setCurrentLevel(-1);
            sendAccessibilityEvent(mSosBtn, AccessibilityEvent.TYPE_VIEW_SELECTED,
                    getString(R.string.lh));
        } else if (mMode == MODE_TORCH && mIsFirstStart) {
            mSwitchBtn.setCurrentLevel(FLASH_HIGHT_LEVEL);
            mIsFirstStart = false;
            openTorch();
        }
        // The screen is visible again, so the background notification from pause is removed.
        showNotification(false);
    }

    @Override
    protected void onChildPause() {
        if (SystemFeatureUtil.needDelayLifecycle(getApplicationContext())) {
            mTorchHandle.sendEmptyMessageDelayed(MSG_PAUSE, 500);
        } else {
            pause();
        }
    }

    /**
     * Posts the ongoing notification only while some mode is active, saves the level and dismisses
     * any camera error dialog so it does not outlive the visible screen.
     */
    private void pause() {
        if (mMode != MODE_CLOSE) {
            showNotification(true);
        }
        saveFlashLightLevel();
        Log.d(TAG, "onChildPause: ");

        if (mCameraErrorDialog != null && mCameraErrorDialog.isShowing()) {
            mCameraErrorDialog.dismiss();
        }
    }

    @Override
    protected void onChildStart() {

    }

    @Override
    protected void onChildRestart() {

    }

    @Override
    protected void onChildStop() {

    }

    /**
     * Stores the current view level, -1 when off, in this activity's private preferences; apply
     * writes it to disk asynchronously.
     */
    private void saveFlashLightLevel() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FLASH_LEVEL, mSwitchBtn.getCurrentLevel());
        editor.apply();
    }

    /**
     * Runs on the looper of the thread that built it, the UI thread in init, and holds the
     * activity weakly so queued messages do not keep a destroyed activity alive.
     */
    private static class TorchHandle extends Handler {
        WeakReference<FlashLightActivity> mWeakReference = null;

        public TorchHandle(WeakReference<FlashLightActivity> flashLightActivityWeakReference) {
            mWeakReference = flashLightActivityWeakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            FlashLightActivity flashLightActivity = mWeakReference.get();
            // Messages that arrive after the activity was collected are dropped.
            if (flashLightActivity == null) {
                return;
            }
            switch (msg.what) {
                case TORCH_OPENED:
                case TORCH_CLOSED:
                case CANCEL:
                    flashLightActivity.enableSwitch(true);
                    break;
                case SOS_CLOSED:
                    Log.d(TAG, "handleMessage: SOS_CLOSED mMode=" + flashLightActivity.mMode);
                    // The reference is kept while the thread is still running so showSos does not
                    // start a second sequence alongside it.
                    if (flashLightActivity.mSosThread != null && !flashLightActivity.mSosThread.isAlive()) {
                        flashLightActivity.mSosThread = null;
                    }
                    flashLightActivity.mCloseAll = false;
                    // Unchecking without notifying keeps mSosChangedListener from running its off
                    // branch and sending SOS_CLOSED again.
                    flashLightActivity.mSosBtn.setCheckedWithoutNoticeListener(false);
                    if (flashLightActivity.mMode == MODE_SOS) {
                        flashLightActivity.setMode(MODE_CLOSE);
                    }
                    flashLightActivity.enableSwitch(true);
                    flashLightActivity.releaseWakeLock();
                    // Clearing the SOS flag lets the next startTorch call in showS or showO start
                    // the torch afresh.
                    flashLightActivity.mTorchController.setSosRunning(false);
                    break;
                case SOS_OPENED:
                    flashLightActivity.enableSwitch(true);
                    if (flashLightActivity.mIsNeedOpenSos) {
                        flashLightActivity.mIsNeedOpenSos = false;
                    }
                    flashLightActivity.mTorchController.setSosRunning(true);
                    break;
                // Posted from openTorch, which can run on the FlashHandler thread, so the lamp
                // button is changed here on the UI thread.
                case MSG_CONCERT_BUTTON_CHECK:
                    if (flashLightActivity.mConcertButton != null) {
                        flashLightActivity.mConcertButton.setChecked((Boolean) msg.obj);
                    }
                    break;
                case MSG_RESUME:
                    flashLightActivity.resume();
                    break;
                // Delayed pause work from onChildPause.
                case MSG_PAUSE:
                    flashLightActivity.pause();
                default:
                    break;
            }
        }
    }

    /**
     * Builds the handlers, the torch controller and its listener, the optional lamp button and
     * both receivers; everything it creates is torn down in onChildDestroy.
     */
    private void init() {
        WeakReference<FlashLightActivity> context = new WeakReference<>(this);
        // TorchHandle must exist before the controller listener is set, since its callbacks send
        // messages to it.
        mTorchHandle = new TorchHandle(context);
        mTorchController = new TorchController();
        mIsSupportFlashLevel = mTorchController.isSupportFlashLevel();
        mTorchController.setTorchStateListener(new TorchController.TorchStateListener() {
            @Override
            public void torchOn() {
                setMode(MODE_TORCH);
                mTorchHandle.sendEmptyMessage(TORCH_OPENED);
            }

            @Override
            public void torchOff() {
                // During the SOS hand-over the mode is already MODE_SOS and must not be reset by
                // the torch going dark.
                if (!mIsNeedOpenSos) {
                    setMode(MODE_CLOSE);
                }
                mTorchHandle.sendEmptyMessage(TORCH_CLOSED);
            }

            @Override
            public void onTorchChange(boolean torch_on) {
                // An external torch-off while torch or SOS is active resets the mode, closes the
                // torch and returns the views to off; runOnUiThread runs the block at once on the
                // UI thread and posts it from any other.
                if (!torch_on && (mMode == MODE_TORCH || mMode == MODE_SOS)) {
                    setMode(MODE_CLOSE);
                    closeTorch();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSosBtn.setChecked(false);
                            mSwitchBtn.setCurrentLevel(-1);
                            showNotification(false);
                        }
                    });
                }
            }
        });

        // The lamp button is shown and wired only on devices reported as supporting it.
        mSupportFlashLamp = DeviceModelUtil.isSupportFlashLamp();
        if (mSupportFlashLamp) {
            mConcertButton = (ToggleImageButton) findViewById(R.id.cl);
            if (mConcertButton != null) {
                mConcertButton.setVisibility(View.VISIBLE);
                mConcertButton.setOnCheckedChangeListener(new ToggleImageButton.CheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(ToggleImageButton v, boolean isChecked) {
                        // Turning the lamp on first turns off the torch and SOS, since both use
                        // the flash; unchecking just closes the lamp.
                        if (isChecked) {
                            mSwitchBtn.setCurrentLevel(-1);
                            mSosBtn.setChecked(false);
                            mCloseAll = true;
                            setMode(MODE_CLOSE);
                            closeTorch();
                            mTorchController.setAutoClose(true);
                            openFlashLamp();
                        } else {
                            closeFlashLamp();
                        }
                    }
                });
            }
        }
        // Registers mReceiver for user-switch broadcasts; stopService unregisters it.
        startService();
        IntentFilter intentFilter = new IntentFilter(INTENT_ACTION);
        registerReceiver(mServiceReceiver, intentFilter);
        // Outside full-screen mode the toolbar is hidden again after 600 ms, on top of the 500 ms
        // post from autoHideToolbarAndSystemUi.
        if (!WindowUtil.isFullScreenMode(this)) {
            mTorchHandle.postDelayed(mAutoHideControlPanels, 600L);
        }

        // The thread must be started before its looper is read for FlashHandler.
        mFlashHandlerThread = new HandlerThread("FlashHandlerThread");
        mFlashHandlerThread.start();
        mFlashHandler = new FlashHandler(this, mFlashHandlerThread.getLooper());
    }

    /**
     * Opens the camera through MeizuCameraUtil, installs listeners that uncheck the lamp button
     * when the camera errors or the light goes out, and turns the lamp on by reflection; each
     * acquire here is paired with a release on failure or in closeFlashLamp.
     */
    private void openFlashLamp() {
        try {
            if (meizuCamera == null) {
                acquireWakeLock();
                meizuCamera = MeizuCameraUtil.openCamera();
                MeizuCameraUtil.setCameraErrorListener(meizuCamera, new MeizuCameraUtil.CameraErrorListener() {
                    @Override
                    public void onError(int errno) {
                        releaseWakeLock();
                        if (errno == MSG_DISCONNETI) {
                            if (!isFinishing()
                                    && mConcertButton != null && mConcertButton.isChecked()) {
                                mConcertButton.setChecked(false);
                            }
                        }
                    }
                });
                MeizuCameraUtil.setFlashLightListener(meizuCamera, new MeizuCameraUtil.FlashLightListener() {
                    @Override
                    public void onFlashLight(boolean isOn) {
                        if (!isOn) {
                            if (!isFinishing() && mConcertButton != null && mConcertButton.isChecked()) {
                                mConcertButton.setChecked(false);
                            }
                        }
                    }
                });
                ReflectInvoker.of(meizuCamera).invoke("setFlashlightMode", 6, 1, 0);
            }
        } catch (Exception e) {
            Log.e("FlashLightActivity", "open flash lamp failed, " + e.getMessage());
            releaseWakeLock();
            try {
                if (meizuCamera != null) {
                    MeizuCameraUtil.closeCamera(meizuCamera);
                    meizuCamera = null;
                }
            } catch (Exception e2) {

            }
            if (!isFinishing()) {
                enableSwitch(false);
                if (mCameraErrorDialog == null) {
                    try {
                        setMode(MODE_CLOSE);
                        mCameraErrorDialog = CameraErrorDialogFactory.create(this);
                    } catch (Exception e1) {
                        Log.e("TorchController", "Camera in used, show dialog failed -> " + e.getMessage());
                    }
                } else if (!mCameraErrorDialog.isShowing()) {
                    setMode(MODE_CLOSE);
                    mCameraErrorDialog.show();
                }
            }
        }
    }

    /**
     * Turns the lamp off and releases its wake lock hold when a camera is open; the finally block
     * closes the camera and nulls the handle even if the reflective call throws.
     */
    private void closeFlashLamp() {
        try {
            if (meizuCamera != null) {
                releaseWakeLock();
                ReflectInvoker.of(meizuCamera).invoke("setFlashlightMode", 6, 0, 0);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (meizuCamera != null) {
                    MeizuCameraUtil.closeCamera(meizuCamera);
                    meizuCamera = null;
                }
            } catch (Exception e) {

            }
        }
    }

    // 按键点击回调 level: 从小到大依次是： -1 ，0，1，2
    @Override
    public void levelBtnClickListener(int level) {
        Log.d(TAG, "levelBtnClickListener: level=" + level);
        // Pending level messages are removed first so only the newest tap is handled: taps on 0
        // then 2 before the first is processed result in one call with level 2.
        mFlashHandler.removeMessages(FLASH_MSG_LEVEL_RECEIVE);
        mFlashHandler.sendMessage(mFlashHandler.obtainMessage(FLASH_MSG_LEVEL_RECEIVE, level));
    }

    /**
     * Holds the activity weakly and only handles FLASH_MSG_LEVEL_RECEIVE, passing the boxed level
     * on to onLevelReceived.
     */
    private static class FlashHandler extends Handler {
        WeakReference<FlashLightActivity> weakReference;

        FlashHandler(FlashLightActivity flashLightActivity, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(flashLightActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            FlashLightActivity flashLightActivity = weakReference.get();
            if (flashLightActivity == null) {
                return;
            }
            if (msg.what == FLASH_MSG_LEVEL_RECEIVE) {
                flashLightActivity.onLevelReceived((int) msg.obj);
            }
        }
    }

    /**
     * Locks the controls and shows the high level; the SOS listener then resets the view to -1 and
     * unlocks them.
     */
    private void setVerticalSwitchOn() {
        enableSwitch(false);
        mSwitchBtn.setCurrentLevel(FLASH_HIGHT_LEVEL);
    }


    /**
     * Only the SOS button and the level view are locked; the lamp button stays clickable.
     */
    public void enableSwitch(boolean enable) {
        mSosBtn.setClickable(enable);
        mSwitchBtn.setClickable(enable);
    }

    private void setMode(int mode) {
        Log.d(TAG, "setMode: mode=" + mode);
        mMode = mode;
    }

    /**
     * Installs a camera-in-use callback, unchecks the lamp button and starts the torch at the
     * fraction for the current view level; synchronized on the activity like closeTorch, showS and
     * showO, so it waits for a running letter to return.
     */
    private synchronized void openTorch() {
        mTorchController.setCameraUseCallback(new TorchController.CameraUseCallback() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void isCameraUse(boolean isCameraUse) {
                // A busy camera leaves mIsFirstStart true so the next resume tries again, and it
                // forces MODE_CLOSE while the error dialog is shown.
                mIsFirstStart = isCameraUse;
                if (isCameraUse && !isFinishing()) {
                    enableSwitch(false);
                    try {
                        if (mCameraErrorDialog == null) {
                            setMode(MODE_CLOSE);
                            mCameraErrorDialog = CameraErrorDialogFactory.create(FlashLightActivity.this);
                        } else if (!mCameraErrorDialog.isShowing()) {
                            setMode(MODE_CLOSE);
                            mCameraErrorDialog.show();
                        }
                    } catch (Exception e) {
                        Log.e("TorchController", "Camera in used, show dialog failed -> " + e.getMessage());
                    }
                }
            }
        });
        if (mConcertButton != null) {
            // sendMessage on mTorchHandle makes it the target, so the message obtained from
            // mFlashHandler is handled on the UI thread by TorchHandle.
            mTorchHandle.sendMessage(mFlashHandler.obtainMessage(MSG_CONCERT_BUTTON_CHECK, false));
        }
        mTorchController.startTorch(getLevelPercent(mSwitchBtn.getCurrentLevel()), true, meizuCameraErrorCallback);

    }

    /**
     * Clears the SOS running flag as well, so a later SOS or torch start begins from a fresh
     * startTorch call, and announces the off state for accessibility.
     */
    private synchronized void closeTorch() {
        Log.d(TAG, "closeTorch: ");
        mTorchController.setTorchOn(true);
        mTorchController.setSosRunning(false);
        sendAccessibilityEvent(mSwitchBtn, AccessibilityEvent.TYPE_VIEW_SELECTED,
                getString(R.string.lr));
    }

    private void startService() {
        IntentFilter intentFilter = new IntentFilter(ACTION);
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws, so the exception is ignored.
     */
    private void stopService() {
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts or continues the SOS sequence; SosThread exits by itself once mMode leaves MODE_SOS.
     */
    private void showSos() {
        synchronized (WAKE_LOCK) {
            if (wakeLock == null || !wakeLock.isHeld()) {
                acquireWakeLock();
            }
        }
        Log.d(TAG, "showSos: mSosThread=" + mSosThread);
        // A new SOS thread is started only when none is alive, so two sequences never run at once.
        // The wake lock is acquired only when no hold is present.
        if (mSosThread == null || !mSosThread.isAlive()) {
            mSosThread = new SosThread();
            mSosThread.start();
        }
    }

    @Override
    protected boolean handleContentTouch() {
        Log.d(TAG, "handleContentTouch: ");
        processToolbar();
        return super.handleContentTouch();
    }

    /**
     * Loops S then O while in SOS mode and sends SOS_CLOSED when the loop ends, so TorchHandle
     * resets the button, the wake lock and the SOS flag.
     */
    class SosThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "run: mMode=" + mMode);
            // A thread started after the mode already changed exits without sending SOS_CLOSED.
            if (mMode != MODE_SOS) {
                return;
            }
            // With normal intervals one round is 3 × (200 + 200) ms for S plus 3 × (1000 + 1000)
            // ms for O, 7200 ms in all; wide intervals make S 2400 ms and the round 8400 ms.
            for (; mMode == MODE_SOS; ) {
                showS();
                showO();
            }
            Log.d(TAG, "run: SosThread finish");
            mTorchHandle.sendEmptyMessage(SOS_CLOSED);
        }
    }

    /**
     * Flashes three short pulses; the mode is checked before each pulse and after each on phase,
     * so a mode change is noticed within one sleep.
     */
    private synchronized void showS() {
        for (int i = 0; i < 3; i++) {
            if (mMode != MODE_SOS) {
                // Leaving to MODE_CLOSE sets auto-close and clears the SOS flag; leaving to
                // another mode just returns.
                if (mMode == MODE_CLOSE) {
                    mTorchController.setAutoClose(true);
                    mTorchController.setSosRunning(false);
                }
                return;
            }
            // The torch is started only when the flag is clear, which happens after each off
            // phase, so every pulse begins with a new startTorch at full level.
            if (!mTorchController.isSosRunning()) {
                mTorchController.startTorch(getLevelPercent(FlashLightActivity.FLASH_HIGHT_LEVEL),
                        false, meizuCameraErrorCallback);
                mTorchController.setSosRunning(true);
            }
            try {
                if (mTorchController.isWideInterval()) {
                    Thread.sleep(S_TIME * 2);
                } else {
                    Thread.sleep(S_TIME);
                }
            } catch (Exception e) {
            }

            // While SOS continues false is passed to end the on phase; once the mode has changed,
            // true is passed as in closeTorch.
            mTorchController.setTorchOn(mMode == MODE_SOS ? false : true);
            mTorchController.setSosRunning(false);

            if (mMode != MODE_SOS) {
                return;
            }

            try {
                if (mTorchController.isWideInterval()) {
                    Thread.sleep(S_TIME * 2);
                } else {
                    Thread.sleep(S_TIME);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pattern as showS with three long pulses of O_TIME on and O_TIME off, unaffected by the
     * wide interval setting.
     */
    private synchronized void showO() {
        for (int i = 0; i < 3; i++) {
            if (mMode != MODE_SOS) {
                if (mMode == MODE_CLOSE) {
                    mTorchController.setAutoClose(true);
                    mTorchController.setSosRunning(false);
                }
                return;
            }
            if (!mTorchController.isSosRunning()) {
                mTorchController.startTorch(getLevelPercent(FlashLightActivity.FLASH_HIGHT_LEVEL),
                        false, meizuCameraErrorCallback);
                mTorchController.setSosRunning(true);
            }

            try {
                Thread.sleep(O_TIME);
            } catch (InterruptedException e) {
            }

            mTorchController.setTorchOn(mMode == MODE_SOS ? false : true);
            mTorchController.setSosRunning(false);

            if (mMode != MODE_SOS) {
                return;
            }

            try {
                Thread.sleep(O_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected boolean setFullScreen() {
        return WindowUtil.isFullScreenMode(this);
    }

    /**
     * Converts a view level to a fraction: 0 gives 1 / 3.0 ≈ 0.33, 1 gives ≈ 0.67, 2 gives 1.0,
     * and -1 or any other value also gives 1.0.
     */
    private float getLevelPercent(int level) {
        return getTorchLevelByViewLevel(level) / FLASH_LEVEL_AMOUNT;
    }

    /**
     * Static lock guarding wakeLock, which is touched from the UI, FlashHandler and SOS threads.
     */
    private static final Object WAKE_LOCK = new Object();
    PowerManager.WakeLock wakeLock = null;

    /**
     * The lock is reference counted. Every call adds one hold, and each releaseWakeLock() removes
     * one.
     */
    private void acquireWakeLock() {
        synchronized (WAKE_LOCK) {
            if (wakeLock == null) {
                PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wakeLock.setReferenceCounted(true);
            }
            if (wakeLock != null) wakeLock.acquire();
        }
    }

    /**
     * Drops one hold per call; once no hold remains the field is nulled, so the next
     * acquireWakeLock creates a new lock.
     */
    private void releaseWakeLock() {
        synchronized (WAKE_LOCK) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (!wakeLock.isHeld()) {
                    wakeLock = null;
                }
            }
        }
    }

    /**
     * Posts or cancels the single ongoing notification; tapping it opens this activity.
     */
    private void showNotification(boolean show) {
        NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nM == null) {
            return;
        }
        Context context = getApplicationContext();
        if (show) {
            String channelId = null;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, FlashLightActivity.class), 0);
            Notification.Builder nb;

            // From Android O a channel is required; creating a channel that exists with the same
            // id updates it rather than adding another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = getResources().getString(R.string.aw);
                channelId = "FlashLight";
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, null);
                nM.createNotificationChannel(channel);
                nb = new Notification.Builder(context, channelId);
            } else {
                nb = new Notification.Builder(context);
            }
            nb.setContentTitle(getResources().getString(R.string.aw))
                    .setContentText(getResources().getString(R.string.ls))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.a54)
                    .setLargeIcon(Icon.createWithResource(context, R.drawable.a52))
                    .setOngoing(true)
                    .build();
            // The layout id serves as the notification id, so notify replaces the earlier
            // notification and cancel removes it.
            nM.notify(R.layout.ah, nb.build());
        } else {
            nM.cancel(R.layout.ah);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the mode is saved; onRestoreInstanceState puts it back so resume can restart SOS
        // after recreation.
        outState.putInt("mMode", mMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setMode(savedInstanceState.getInt("mMode"));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: mMode=" + mMode);
        // Turns off an active torch or SOS before leaving; the lamp is closed later in release.
        if (mMode != MODE_CLOSE) {
            setMode(MODE_CLOSE);
            mCloseAll = true;
            closeTorch();
        }
        super.onBackPressed();
    }

    @Override
    protected void onChildDestroy() {
        // Queued TorchHandle messages are dropped before release so none run against a
        // tearing-down activity.
        mTorchHandle.removeCallbacksAndMessages(null);
        release();
        unregisterReceiver(mServiceReceiver);
        AnalyticsHelper.getInstance(mContext).trackPageEnd("page_torch");
        stopService();
        Log.d(TAG, "onChildDestroy: ");
    }

    /**
     * Handles camera errors during torch and SOS starts; on MSG_DISCONNETI it resets the mode and,
     * through runOnUiThread, unchecks SOS and removes the notification.
     */
    private MeizuCameraUtil.CameraErrorListener meizuCameraErrorCallback
            = new MeizuCameraUtil.CameraErrorListener() {
        @Override
        public void onError(int errno) {
            Log.i(TAG, "meizuCameraErrorCallback, onError : " + errno);
            if (errno == MSG_DISCONNETI) {
                if (mMode == MODE_TORCH) {
                    setMode(MODE_CLOSE);
                    closeTorch();
                } else if (mMode == MODE_SOS) {
                    setMode(MODE_CLOSE);
                    mCloseAll = true;
                    releaseWakeLock();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSosBtn.setChecked(false);
                        showNotification(false);
                    }
                });
            }
        }
    };

    /**
     * Stops any active mode, closes the lamp, drops one wake lock hold and ends the FlashHandler
     * thread; quitSafely lets already-due messages finish, and the queue is then cleared.
     */
    private void release() {
        if (mMode != MODE_CLOSE) {
            setMode(MODE_CLOSE);
            mCloseAll = true;
            closeTorch();
        }
        closeFlashLamp();
        releaseWakeLock();
        mFlashHandlerThread.quitSafely();
        mFlashHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the FlashHandler thread: a running SOS is stopped first, then level -1 closes the
     * torch, a closed torch is opened at the chosen level, and a lit torch just changes
     * brightness.
     */
    private void onLevelReceived(int level) {
        Log.d(TAG, "onLevelReceived: levle=" + level + " mMode=" + mMode);
        if (mMode == MODE_SOS) {
            setMode(MODE_CLOSE);
            releaseWakeLock();
            // Waits up to 3000 ms for the SOS thread to notice MODE_CLOSE and return, so its
            // pulses do not overlap the new torch start.
            if (mSosThread != null && mSosThread.isAlive()) {
                try {
                    mSosThread.join(3000);
                } catch (InterruptedException e) {

                }
            }
            // This device model gets an extra 500 ms pause after SOS before the torch is started
            // again.
            if (DeviceModelUtil.isM1813()) {
                Log.d(TAG, "onLevelReceived: isM1813");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }
        }
        if (level == FLASH_CLOSE_LEVEL) {
            setMode(MODE_CLOSE);
            closeTorch();
        } else if (mMode == MODE_CLOSE) {
            setMode(MODE_TORCH);
            openTorch();
        } else {
            // Example: level 1 in torch mode sets the brightness to 2 / 3.0 ≈ 0.67.
            mTorchController.setLevel(getLevelPercent(level));
            AnalyticsHelper.getInstance(mContext).trackEvent("click_torch_brightness_level", "page_torch", String.valueOf(level));
        }
    }

    /**
     * Any value outside 0..2, including -1, falls to the highest torch level 3.
     */
    private int getTorchLevelByViewLevel(int level) {
        int torchLevel;
        switch (level) {
            case 0:
                torchLevel = 1;
                break;
            case 1:
                torchLevel = 2;
                break;
            case 2:
                torchLevel = 3;
                break;
            default:
                torchLevel = 3;
                break;
        }
        return torchLevel;
    }
}
