/*
 * Drives the torch screen: a vertical switch turns the light on and off through a controller
 * object, a checkbox switches to SOS blinking, and an optional dial picks one of three brightness
 * levels. mMode (0 closed, 1 torch, 2 SOS) is the shared state read and written by the UI thread,
 * the SosThread worker and the TorchHandle message handler. Controller callbacks and the SOS
 * worker post message codes to TorchHandle, which re-enables the controls and decides whether to
 * return to a steady light once SOS ends. While the screen is paused with the light on, an ongoing
 * notification is posted. A broadcast with the app's action turns everything off.
 */
package com.meizu.flyme.toolbox.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.c.a;
import com.meizu.flyme.toolbox.c.u;
import com.meizu.flyme.toolbox.c.w;
import com.meizu.flyme.toolbox.c.x;
import com.meizu.flyme.toolbox.service.TorchService;
import com.meizu.flyme.toolbox.widget.p;
import com.meizu.flyme.toolbox.widget.t;
import com.meizu.flyme.toolbox.widget.TurntableView;
import com.meizu.flyme.toolbox.widget.v;
import com.meizu.flyme.toolbox.widget.VerticalSwitch;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 手电筒功能实现.
 */
public class TorchActivity extends FuncBaseActivity implements View.OnClickListener {
    //闪烁亮度数目(目前为1,2,3),最亮为3
    private static final float FLASH_LEVEL_AMOUNT = 3;
    /**
     * Preferences key under which the dial selection is saved on pause and read back in initView.
     */
    private static final String FLASH_LEVEL = "flash_level";
    //手电筒默认亮度
    private static final int DEFAULT_LIGHT_LEVEL = 2;
    /**
     * On and off duration in milliseconds for each dot of the S letter; showS doubles it when the
     * controller's d() returns true.
     */
    private static final long S_TIME = 200;
    /**
     * On and off duration in milliseconds for each dash of the O letter.
     */
    private static final long O_TIME = 1000;
    /**
     * Values of mMode. SosThread and TorchHandle compare against the raw numbers 1 and 2, so these
     * values must stay in step with them.
     */
    private static final int MODE_CLOSE = 0;
    private static final int MODE_TORCH = 1;
    private static final int MODE_SOS = 2;
    //关闭手电筒的广播ACTION
    private static final String INTENT_ACTION = "com.meizu.flyme.toolbox";

    /**
     * Message codes posted to TorchHandle. Its switch uses the raw numbers, so changing a value
     * here needs the same change there.
     */
    private static final int TORCH_OPENED = 10;
    private static final int TORCH_CLOSED = 11;
    private static final int SOS_CLOSED = 12;
    private static final int SOS_OPENED = 15;
    private static final int CANCEL = 16;
    private static final int ANIMATION_START = 17;

    /**
     * True while the ongoing notification is posted; callers check it before cancelling.
     */
    boolean mNotificationShowed;
    TorchHandle mTorchHandle;
    CheckBox mSosCheckBox;
    SosThread mSosThread;
    VerticalSwitch mVerticalSwitch;
    TurntableView mTurntableView;
    /**
     * Current mode. It is written on the UI thread and by SosThread, which sets it to MODE_TORCH
     * when its loop ends.
     */
    int mMode;
    boolean mIsSupportFlashLevel = false;
    /**
     * Set when SOS starts while the switch is already on, so the torchOff callback leaves mMode at
     * SOS; the SOS_OPENED message clears it.
     */
    boolean mIsNeedOpenSos;
    /**
     * Tells the SOS_CLOSED handling that SOS ended because everything was switched off, so it
     * resets the UI instead of reopening the steady light.
     */
    boolean mCloseAll = false;
    u mTorchController;
    /**
     * Window positions and bounds of the two controls, recomputed on each still tap in
     * dispatchTouchEvent.
     */
    private int[] mVerticalSwitch_location;
    private int[] mSosCheckBox_location;
    private Rect mVerticalSwitch_rect;
    private int mVerticalSwitch_x;
    private int mVerticalSwitch_y;
    private Rect mSosCheckBox_rect;
    private int mSosCheckBox_x;
    private int mSosCheckBox_y;
    AlertDialog mCameraErrorDialog;
    /**
     * Touch-down position. A tap counts as still only if the up event has exactly these
     * coordinates.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Cleared by any ACTION_MOVE away from the down position, which skips the outside-tap check on
     * the next up event.
     */
    private boolean mShouldAnim = true;
    private final float SLOP = 2;
    /**
     * Reflection fields shared by all instances. showNotification looks them up lazily, and they
     * stay null if the lookup failed.
     */
    private static Field sFlymeNotificationField;
    private static Field sNotificationIconField;
    /**
     * Partial wake lock held while SOS blinks, so the worker keeps running with the screen off;
     * null whenever it is not held.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * On the app's close broadcast, a steady light is closed through the controller. SOS is ended
     * by clearing mMode and setting mCloseAll, so the worker's loop exits and the handler resets
     * the controls instead of relighting.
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
                        mMode = MODE_CLOSE;
                        mCloseAll = true;
                        releaseWakeLock();
                    }
                    if (mNotificationShowed) {
                        showNotification(false);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPageName = "page_torch";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torch);
        getSupportActionBar().a(R.string.torch);
        // init must run before initView, because initView reads mIsSupportFlashLevel and its
        // listeners use mTorchController and mTorchHandle.
        init();
        initView();
        startService();
        IntentFilter filter = new IntentFilter(INTENT_ACTION);
        registerReceiver(mServiceReceiver, filter);
        // Runs mAutoHideControlPanels 600 ms later on the main thread through the handler.
        mTorchHandle.postDelayed(mAutoHideControlPanels, 600);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMode = savedInstanceState.getInt("mMode");
        // A saved steady-torch mode becomes MODE_CLOSE, and onResume then lights the torch again
        // through openTorch. A saved SOS mode is kept, so onResume restarts the blinker.
        if (mMode == MODE_TORCH) {
            mMode = MODE_CLOSE;
        }
    }

    // 加锁，保持CPU运行
    private void acquireWakeLock() {
        // Created once per hold and not reference-counted, so repeated acquire calls from showSos
        // still need only one release.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    /**
     * Delegates to the controller's a(boolean) with true. It synchronizes on the activity, the
     * same monitor as showS and showO, so a UI-thread call waits while a letter is playing (up to
     * 6000 ms for an O).
     */
    final synchronized void closeTorch() {
        mTorchController.a(true);
    }

    /**
     * 取得Notification中的mFlymeNotification Field.
     */
    private static Field getFlymeNotification() {
        // Reflection lookup of a hidden Notification field; any exception, including a missing
        // class or field, yields null.
        Field field;
        try {
            Class notificationClass = Class.forName("android.app.Notification");
            Field flymeNotificationField = notificationClass.getDeclaredField("mFlymeNotification");
            flymeNotificationField.setAccessible(true);
            field = flymeNotificationField;
        } catch (Exception e) {
            field = null;
        }
        return field;
    }

    /**
     * Maps a dial selection to a fraction of full brightness: 1 gives 0.33, 2 gives 0.67 and 3
     * gives 1.0.
     */
    final float getLevelPercent(int select) {
        return select / FLASH_LEVEL_AMOUNT;
    }

    /**
     * Same pattern for the notificationIcon field of android.app.NotificationExt; returns null if
     * the class or field cannot be found or made accessible.
     */
    private static Field getNotificationIcon() {
        Field field;
        try {
            Class notificationClass = Class.forName("android.app.NotificationExt");
            Field flymeNotificationField = notificationClass.getDeclaredField("notificationIcon");
            flymeNotificationField.setAccessible(true);
            field = flymeNotificationField;
        } catch (Exception e) {
            field = null;
        }
        return field;
    }

    private void init() {
        // The handler holds the activity only weakly, so queued messages do not keep a destroyed
        // activity alive.
        WeakReference weakReference = new WeakReference(this);
        mTorchHandle = new TorchHandle(weakReference);
        mTorchController = new u();
        // The controller's a() result decides whether the brightness dial is shown and whether
        // selections are forwarded.
        mIsSupportFlashLevel = mTorchController.a();
        mTorchController.a(new x() {
            @Override
            public void torchOn() {
                // Records steady mode and posts TORCH_OPENED so the handler re-enables the
                // controls that were disabled during the change.
                mMode = MODE_TORCH;
                mTorchHandle.sendEmptyMessage(TORCH_OPENED);
            }

            @Override
            public void torchOff() {
                // While SOS takes over from a lit torch, mMode must stay SOS, or the worker's loop
                // would stop at once.
                if (!mIsNeedOpenSos) {
                    mMode = MODE_CLOSE;
                }
                mTorchHandle.sendEmptyMessage(TORCH_CLOSED);
            }

            @Override
            public void onTorchChange(boolean status) {
                // On a false status while lit or blinking, the controls are disabled and reset to
                // off and the notification is removed; mMode itself is left as is.
                if (!status) {
                    if (mMode == MODE_TORCH || mMode == MODE_SOS) {
                        enableSwitch(false);
                        mSosCheckBox.setChecked(false);
                        mVerticalSwitch.setStatus(false);
                        if (mNotificationShowed) {
                            showNotification(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the bitmap behind a drawable resource; the cast requires the resource to be a bitmap
     * drawable.
     */
    private Bitmap loadBitmap(int id) {
        Bitmap bitmap = null;
        BitmapDrawable drawable = (BitmapDrawable) getResources().
                getDrawable(id);
        Bitmap temp = drawable.getBitmap();
        bitmap = Bitmap.createBitmap(temp);
        return bitmap;
    }

    final synchronized void openTorch() {
        // When this callback reports true and the activity is not destroyed, the controls are
        // disabled. The first time, the dialog returned by a.a is stored; later occurrences
        // re-show that stored dialog if it is hidden.
        mTorchController.a(new w() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void isCameraUse(boolean status) {
                // isDestroyed exists only from API 17, which the TargetApi annotation marks.
                if (status && !isDestroyed()) {
                    enableSwitch(false);
                    if (mCameraErrorDialog == null) {
                        mCameraErrorDialog = a.a(TorchActivity.this);
                    } else if (!mCameraErrorDialog.isShowing()) {
                        mCameraErrorDialog.show();
                    }
                }
            }
        });
        // Then passes the current dial brightness fraction and true to the controller.
        mTorchController.a(getLevelPercent(mTurntableView.getSelect()), true);
    }

    final void releaseWakeLock() {
        // Releases once and drops the reference, so the next acquireWakeLock builds a new lock;
        // with nothing held it does nothing.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void saveFlashLightLevel() {
        // Stored in the activity's own preferences; apply writes in the background.
        int level = mTurntableView.getSelect();
        SharedPreferences.Editor preferences = this.getPreferences(
                Context.MODE_PRIVATE).edit();
        preferences.putInt(FLASH_LEVEL, level);
        preferences.apply();
    }

    /**
     * 点击SOS时，将滑动开关打开
     */
    private void setVerticalSwitchOn() {
        // The controls stay disabled until a handler message re-enables them.
        enableSwitch(false);
        mVerticalSwitch.setStatus(true);
    }

    final void showNotification(boolean showNotification) {
        mNotificationShowed = showNotification;
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (showNotification) {
            Intent intent = new Intent(this,
                    TorchActivity.class);
            // Tapping the notification reopens this activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, 0);
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.torch_notification_content_message))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.torch_stat_notify)
                    .build();
            // Marked ongoing, so the user cannot swipe it away while the light is on.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Sets the large icon through the cached reflection fields. If either lookup returned
            // null, the resulting NullPointerException falls back to a copied bitmap in the
            // standard largeIcon field.
            try {
                if (sFlymeNotificationField == null) {
                    sFlymeNotificationField = getFlymeNotification();
                }
                if (sNotificationIconField == null) {
                    sNotificationIconField = getNotificationIcon();
                }
                sNotificationIconField.setInt(sFlymeNotificationField.get
                                        (notification),
                                R.drawable.torch_notification_large_icon);
            } catch (IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
                notification.largeIcon = loadBitmap(R.drawable.torch_notification_large_icon);
            }
            // The layout id serves as the notification id, so show and cancel must keep using the
            // same value.
            notificationManager.notify(R.layout.activity_torch, notification);
        } else {
            notificationManager.cancel(R.layout.activity_torch);
        }
    }

    /**
     * Plays the dash letter in up to three cycles. Each cycle starts the controller with the dial
     * level if e() is false, waits 1000 ms, calls a(boolean) with whether SOS has ended, then
     * waits 1000 ms off. A full letter takes 6000 ms.
     */
    final synchronized void showO() {
        for (int i = 0; i < 3 && mMode == MODE_SOS; i++) {
            if (!mTorchController.e()) {
                mTorchController.a(getLevelPercent(mTurntableView.getSelect()), false);
            }
            try {
                Thread.sleep(O_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mTorchController.a(mMode != MODE_SOS);
            // Leaving SOS ends the letter straight after that call, skipping the off pause.
            if (mMode != MODE_SOS) {
                break;
            }
            try {
                Thread.sleep(O_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the dot letter the same way with 200 ms steps, or 400 ms when d() returns true. A full
     * letter takes 1200 or 2400 ms, and a swallowed interruption just shortens a pause.
     */
    final synchronized void showS() {
        for (int i = 0; i < 3 && mMode == MODE_SOS; i++) {
            if (!mTorchController.e()) {
                mTorchController.a(getLevelPercent(mTurntableView.getSelect()), false);
            }
            try {
                if (mTorchController.d()) {
                    Thread.sleep(S_TIME * 2);
                } else {
                    Thread.sleep(S_TIME);
                }
            } catch (Exception e) {
            }
            // Once SOS has ended this passes true, the same call closeTorch makes, before breaking
            // out.
            mTorchController.a(mMode != MODE_SOS);
            if (mMode != MODE_SOS) {
                break;
            }
            try {
                if (mTorchController.d()) {
                    Thread.sleep(S_TIME * 2);
                } else {
                    Thread.sleep(S_TIME);
                }
            } catch (Exception e) {
            }
        }
    }

    final void showSos() {
        // The lock is taken before the worker starts, so blinking continues with the screen off.
        acquireWakeLock();
        // Only one worker runs at a time: a live thread is kept, and a finished one is replaced
        // because a Thread cannot be started twice.
        if (mSosThread == null || !mSosThread.isAlive()) {
            mSosThread = new SosThread(this);
            mSosThread.start();
        }
    }

    private void startService() {
        Intent startIntent = new Intent(this, TorchService.class);
        startService(startIntent);
    }

    private void stopService() {
        Intent stopIntent = new Intent(this, TorchService.class);
        stopService(stopIntent);
    }

    /**
     * An up event at the exact down position, outside both the switch and the SOS checkbox, is
     * dispatched, and processToolbar runs if no view consumed it. Every other event is only
     * dispatched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mShouldAnim = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mShouldAnim) { // 手指未移动时，检测点击位置是否在滑动开关和SOS按钮之外
                    if (mDownX == event.getX() && mDownY == event.getY()) {
                        mVerticalSwitch_location = new int[2];
                        mVerticalSwitch.getLocationInWindow(mVerticalSwitch_location);
                        mVerticalSwitch_x = mVerticalSwitch_location[0];
                        mVerticalSwitch_y = mVerticalSwitch_location[1];
                        mSosCheckBox_location = new int[2];
                        mSosCheckBox.getLocationInWindow(mSosCheckBox_location);
                        mSosCheckBox_x = mSosCheckBox_location[0];
                        mSosCheckBox_y = mSosCheckBox_location[1];
                        // Bounds in window coordinates, built from each control's window position
                        // plus its width and height, then tested against the event's coordinates.
                        mVerticalSwitch_rect = new Rect(mVerticalSwitch_x, mVerticalSwitch_y, mVerticalSwitch_x +
                                mVerticalSwitch.getWidth(), mVerticalSwitch_y + mVerticalSwitch.getHeight());
                        mSosCheckBox_rect = new Rect(mSosCheckBox_x, mSosCheckBox_y,
                                mSosCheckBox_x + mSosCheckBox.getWidth(),
                                mSosCheckBox_y + mSosCheckBox.getHeight());
                        if (!mVerticalSwitch_rect.contains((int) event.getX(),
                                (int) event.getY()) &&
                                !mSosCheckBox_rect.contains((int) event.getX(), (int) event.getY())) {
                            boolean result = super.dispatchTouchEvent(event);
                            if (!result) {
                                processToolbar();
                            }
                            return result;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownX != event.getX() || mDownY != event.getY()) {
                    mShouldAnim = false;
                }
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Enables or disables both controls together: false before a state change, true when a handler
     * message reports it finished.
     */
    public void enableSwitch(boolean on) {
        mSosCheckBox.setEnabled(on);
        mVerticalSwitch.setEnabled(on);
    }

    void initView() {
        mSosCheckBox = (CheckBox) findViewById(R.id.checkbox_sos);
        mSosCheckBox.setOnClickListener(this);
        mTurntableView = (TurntableView) findViewById(R.id.turntable_view);
        mVerticalSwitch = (VerticalSwitch) findViewById(R.id.vertical_switch);
        if (!mIsSupportFlashLevel) {
            mTurntableView.setVisibility(View.GONE);
        } else {
            SharedPreferences preferences = this.getPreferences(
                    Context.MODE_PRIVATE);
            // Falls back to level 2 when nothing has been saved yet.
            int defaultSelect = preferences.getInt(FLASH_LEVEL, DEFAULT_LIGHT_LEVEL);
            List<String> data = new ArrayList<>(3);
            // Builds the labels "1", "2" and "3" for the dial.
            for (int i = 1; i <= FLASH_LEVEL_AMOUNT; ++i) {
                data.add(String.valueOf(i));
            }
            mTurntableView.setData(data);
            mTurntableView.setSelect(defaultSelect);
        }
        mTurntableView.setOnSelectChangeListener(new p() {
            @Override
            public void onSelectChange(int select) {
                // Selections are always logged but forwarded as a brightness fraction only when
                // levels are supported; selecting 3, for example, sends 1.0.
                if (mIsSupportFlashLevel) {
                    mTorchController.a(getLevelPercent(select));
                }
                buildUsageStats("click_torch_brightness_level", String.valueOf(select));
            }
        });
        mVerticalSwitch.setOnStatusChangeListener(new v() {
            @Override
            public void onStatusChange(boolean status) {
                // Switch on: from closed it opens the steady light; in SOS mode it re-enables the
                // controls and starts the blinker.
                if (status) {
                    if (mMode == MODE_CLOSE) {
                        buildUsageStats("click_torch_toggle");
                        openTorch();
                    } else if (mMode == MODE_SOS) {
                        enableSwitch(true);
                        showSos();
                    }
                } else {
                    // Switch off: a steady light is closed. SOS is stopped by clearing mMode with
                    // mCloseAll set, so the worker exits and the handler resets the UI rather than
                    // relighting.
                    if (mMode == MODE_TORCH) {
                        closeTorch();
                    } else if (mMode == MODE_SOS) {
                        mMode = MODE_CLOSE;
                        mCloseAll = true;
                        releaseWakeLock();
                    }
                }
            }
        });
        mVerticalSwitch.setOnAnimPlayListener(new t() {
            @Override
            public void animPlayStart() {
                // Animation start and cancel go through the handler, which disables or re-enables
                // the controls on the main thread.
                mTorchHandle.sendEmptyMessage(ANIMATION_START);
            }

            @Override
            public void animPlayCancel() {
                mTorchHandle.sendEmptyMessage(CANCEL);
            }
        });
        mVerticalSwitch.setOnFractionChangeListener(new com.meizu.flyme.toolbox.widget.u() {
            @Override
            public void onFractionChange(float fraction) {
                // Fades the dial four times as fast as the switch moves: a fraction of 0.1 gives
                // alpha 0.6, and anything from 0.25 up gives 0.
                float result = 1 - 4 * fraction;
                if (result < 0) {
                    result = 0;
                }
                mTurntableView.setAlpha(result);
            }
        });
        mTurntableView.setOnAlphaChangeListener(new com.meizu.flyme.toolbox.widget.o() {
            @Override
            public void alphaChange(float alpha) {
                if (!mIsSupportFlashLevel) {
                    return;
                }
                // At zero alpha the dial becomes invisible so it stops taking touches; otherwise
                // it is shown.
                if (alpha == 0.0f) {
                    mTurntableView.setVisibility(View.INVISIBLE);
                } else {
                    mTurntableView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 检测Camera是否处于打开状态.
     */
    public boolean isCameraInUse() {
        // Probes the camera by opening it. An open failure (RuntimeException) reports it as in
        // use; a successful open is released at once and reports it free.
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaving with the light on turns everything off first; mCloseAll makes a running SOS
        // worker's exit reset the controls.
        if (mMode != MODE_CLOSE) {
            mMode = MODE_CLOSE;
            mCloseAll = true;
            closeTorch();
            releaseWakeLock();
        }
        super.onBackPressed();
    }

    /**
     * 实现Sos按下.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.checkbox_sos) { //判断是否需要同时打开手电筒
            boolean status = mSosCheckBox.isChecked();      //当checkbox被选中则状态为true/
            // The controls stay disabled until the handler reports that the change is done.
            enableSwitch(false);
            if (status) {
                mMode = MODE_SOS;
                // With the switch already lit, mIsNeedOpenSos keeps the torchOff callback from
                // resetting mMode, SOS_OPENED re-enables the controls and clears the flag, and the
                // worker starts. Otherwise the switch is turned on first.
                if (mVerticalSwitch.getStatus()) {
                    mIsNeedOpenSos = true;
                    mTorchHandle.sendEmptyMessage(SOS_OPENED);
                    showSos();
                } else {
                    setVerticalSwitchOn();
                }
                buildUsageStats("click_torch_sos");
            } else {
                // Unchecking leaves mCloseAll false, so when the worker exits it sets mMode to 1
                // and the handler reopens the steady light. For example, unchecking during SOS
                // leaves the torch lit steadily.
                mMode = MODE_CLOSE;
                releaseWakeLock();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only for changes the activity handles itself, so the title and toolbar text
        // appearance are reapplied here.
        getSupportActionBar().a(R.string.torch);
        getToolbar().a(this, R.style.TextAppearance_FuncBase_Title);
    }

    @Override
    protected void onDestroy() {
        // Turns off the light, removes the notification, unregisters the receiver (ignoring any
        // error), stops the service and drops the wake lock before the base teardown.
        if (mMode != MODE_CLOSE) {
            mMode = MODE_CLOSE;
            mCloseAll = true;
            closeTorch();
        }
        if (mNotificationShowed) {
            showNotification(false);
        }
        if (mServiceReceiver != null) {
            try {
                unregisterReceiver(mServiceReceiver);
            } catch (Exception e) {

            }
        }
        stopService();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the light is lit or blinking in the background, an ongoing notification lets the
        // user return.
        if (mMode != MODE_CLOSE) {
            showNotification(true);
        }
        saveFlashLightLevel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming with the light closed switches it on, so opening the screen lights the torch; a
        // saved SOS mode restarts the blinker. The notification from onPause is then removed.
        if (mMode == MODE_CLOSE) {
            buildUsageStats("click_torch_toggle");
            openTorch();
            mVerticalSwitch.a();
        } else if (mMode == MODE_SOS) {
            showSos();
            mVerticalSwitch.a();
        }
        if (mNotificationShowed) {
            showNotification(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the mode is saved; onRestoreInstanceState reads it back.
        savedInstanceState.putInt("mMode", mMode);
    }
}
