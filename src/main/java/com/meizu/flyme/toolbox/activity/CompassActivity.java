/*
 * Drives a compass screen that turns orientation-sensor headings into a smoothly rotating dial.
 * Unless DeviceUtils.isVirtualMachineUser reports true, it also shows latitude and longitude from
 * the location providers, barometric pressure, and an altitude worked out from a sea-level
 * pressure fetched over the network for the current fix. A single sensor listener handles every
 * reading: orientation events ease the dial toward the target heading, accelerometer spikes start
 * the first calibration window, and pressure events refresh the pressure and altitude texts.
 * Calibration state is shared between that listener and a self-reposting 30-second accuracy check
 * on mCompassHandler, which swaps the dial for a calibration animation whenever accuracy drops
 * below high. Sensors and location updates start only after the requested permissions are granted,
 * stop in onChildPause, and pending handler work is dropped in onChildDestroy.
 */
package com.meizu.flyme.toolbox.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.bizcore.compass.AltitudeDataManager;
import com.meizu.flyme.toolbox.widget.Compass;

import app.device.DarkModeUtils;
import app.device.DeviceUtils;
import app.device.DimensionUtils;
import app.device.PermissionHelper;
import app.device.ShakeState;
import app.device.SystemBarUtils;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.app.PermissionDialogBuilder;

import app.display.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;

import pl.droidsonroids.gif.FixGifImageView;
import pl.droidsonroids.gif.GifDrawable;

import ui.policy.PrivacyPolicyUtils;

/**
 * Activity that can show compass and related location info to user.
 */
@SuppressLint("MissingPermission")
public class CompassActivity extends FuncBaseActivity {

    /**
     * Per-event step size in degrees, used only to choose the interpolation input in
     * onSensorChanged; a gap larger than this gets the faster easing.
     */
    private final float MAX_ROATE_DEGREE = 0.1f;
    /**
     * Period in milliseconds of CheckAccuracyRunnable, so low accuracy can bring the calibration
     * screen back every 30 s.
     */
    private static final long CALIBRATION_CHECK_GAP = 30000;
    /**
     * Minimum time in milliseconds the calibration screen stays up: it is hidden only after more
     * than 3 s have passed since mFirstCalibrateTime and accuracy is high.
     */
    private static final long CALIBRATION_SHOW_GAP = 3000;

    // compass
    private LinearLayout mLayout;
    private Compass mCompassView;
    private SensorManager mSensorManager;
    private Sensor mOrientationSensor;
    private Sensor mAcceleraSensor;
    private MZSensorEventListener mSensorListener;
    /**
     * Heading currently drawn, in degrees within [0, 360); each orientation event moves it a
     * fraction of the way toward mTargetDirection.
     */
    private float mCurrentDirection;
    private float mTargetDirection;
    /**
     * Last heading passed to the dial; the dial is redrawn only when the eased heading drifts more
     * than 0.05° from it.
     */
    private float mLastDirection;
    /**
     * Latest orientation-sensor accuracy from onAccuracyChanged; it starts at high so no
     * calibration is forced before the sensor reports a lower value.
     */
    private int mAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private AccelerateInterpolator mInterpolator;
    /**
     * True before startRequestLocation runs and while paused; orientation events then still update
     * the target but do not move the dial.
     */
    private boolean mStopDrawing;
    /**
     * True until the first calibration finishes or is cancelled; while it is true, accelerometer
     * spikes can start the calibration window and the cancel button acts as cancel rather than
     * ignore.
     */
    private boolean mIsFirstCalibration = true;
    private LinearLayout mCalibrateContainer;
    private Button mCalibrateCancel;
    /**
     * Set by onConfigurationChanged and cleared at the end of the next updatePressure, so
     * limitTextSize forces the capped sizes once per change.
     */
    private boolean mIsConfigurationChanged = false;
    private PermissionHelper mPermissionHelper;

    // location
    private ImageView mWarning;
    private TextView mLatitude;
    private TextView mLongitude;
    private TextView mLatitudeValue;
    private TextView mLongitudeValue;

    // pressure
    private TextView mPressure;
    private TextView mPressureValue;
    private Sensor mPressureSensor;

    // altitude
    private TextView mAltitude;
    private TextView mAltitudeValue;

    /**
     * Latest raw pressure reading in hPa, kept so a sea-level pressure that arrives later can
     * recompute the altitude without waiting for another sensor event.
     */
    private float currentPressureValue;

    private String mPressureUnit = "";
    /**
     * Pressure is shown as a whole number and altitude with one decimal; both round half up, set
     * where they are used.
     */
    private final DecimalFormat pressureFormat = new DecimalFormat("0");
    private final DecimalFormat altitudeFormat = new DecimalFormat("0.0");
    private static final int NO_SLP_VALUE = -1;
    /**
     * Starts at the NO_SLP_VALUE sentinel, which makes updateAltitude show "--" until a network
     * value replaces it.
     */
    private double seaLevelPressure = -1.0;

    /**
     * Start of the current calibration window in ms; 0 means no window has started, which keeps
     * onSensorChanged from ending calibration.
     */
    private long mFirstCalibrateTime = 0;
    /**
     * Ensures that only the first accelerometer spike during the first calibration sets
     * mFirstCalibrateTime.
     */
    private boolean mHasRecordFirstCalibrate = false;
    /**
     * Created on the thread that builds the activity; runs the accuracy check and the delayed
     * calibration tip.
     */
    private final Handler mCompassHandler = new Handler();
    private CheckAccuracyRunnable mAccuracyChecker;
    private CalibrationTipRunnable mCalibrationTip;

    private LocationManager mLocationManager;
    private GpsLocationListener mGpsLocationListener;
    /**
     * Most recent non-null fix, reused for sea-level pressure requests after focus returns or
     * after network access is granted.
     */
    Location currentLocation;
    /**
     * Best enabled provider chosen in init for fine accuracy at low power; it is null when none is
     * enabled, and then startRequestLocation shows no last-known fix.
     */
    private String mLocationProvider;
    private String mCalibrationIgnore;
    /**
     * These two flags record what startRequestLocation registered, so onChildPause removes only
     * what was added.
     */
    private boolean mGpsLocationListenerRequested;
    private boolean mSensorListenerRegistered;
    private AlertDialog mAlertDialog;
    /**
     * Location permissions, plus HIGH_SAMPLING_RATE_SENSORS on API 31 and later; filled in
     * onChildCreate and requested on each resume.
     */
    private String[] mPermissions = null;
    private View mCompassPressureView;
    private LinearLayout.LayoutParams mCompassPressureViewLayoutParams;
    private LinearLayout mCoordinatesLayout;
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    /**
     * True once real coordinates are on screen; lets updateLocation keep them when a null fix
     * arrives while a provider is still enabled.
     */
    private boolean hasShowCoordinates;
    private boolean mOnlyShowCompass;
    /**
     * Guards sea-level pressure requests. It is set before each request and reset only when the
     * request fails, so after one success no further request is made.
     */
    private boolean requestedPressure;
    /**
     * These provider flags are static, so every instance of this activity shares them; they are
     * re-read in init and onChildRestart.
     */
    private static boolean mGpsEnable;
    private static boolean mNetWorkEnable;
    /**
     * Time of the last altitude redraw, used by the one-second throttle in updateAltitude.
     */
    private long lastUpdateAltitudeTime = 0;
    /**
     * Becomes true only when the network-access dialog is accepted; in basic mode requestSlp does
     * nothing until then.
     */
    private boolean agreeAccessNetwork = false;

    /**
     * Limits the network-access dialog to one showing per activity instance.
     */
    private boolean hasShownOnce = false;
    /**
     * Text-size caps are in pixels (applied with COMPLEX_UNIT_PX); the 2461_2481 caps take effect
     * only on the models limitTextSize checks, and every other model uses 70 px.
     */
    private static final float TEXT_SIZE_MAX_LIMIT = 70.0f;
    private static final float VALUE_SIZE_MAX_LIMIT_2461_2481 = 72.0f;
    private static final float TEXT_SIZE_MAX_LIMIT_2461_2481 = 55.0f;
    /**
     * Heights and margins are in dp and converted with dpToPx; the MZ_MINI values apply in the
     * window mode detected by DisplayUtils.isMzWindowMode.
     */
    private static final float LAYOUT_HEIGHT_MZ_MINI_DEFAULT = 150.0f;
    private static final float LAYOUT_HEIGHT_MZ_MINI_2531 = 140.0f;
    private static final float BOTTOM_MARGIN_DEFAULT = 75.0f;
    private static final float BOTTOM_MARGIN_2381 = 60.0f;
    private static final float BOTTOM_MARGIN_2531 = 50.0f;
    private static final float BOTTOM_MARGIN_2582 = 50.0f;
    private static final float BOTTOM_MARGIN_MZ_MINI_DEFAULT = 15.0f;
    private static final float BOTTOM_MARGIN_MZ_MINI_2481 = 5.0f;
    private static final float BOTTOM_MARGIN_MZ_MINI_2531 = 0.0f;
    private static final float BOTTOM_MARGIN_MZ_MINI_2582 = 0.0f;
    private static final float TOP_MARGIN_MZ_MINI_2531_2582 = 0.0f;
    private static final float TEXT_SIZE_MAX_MZ_WINDOW_LIMIT = 50.0f;

    /**
     * Inverts the standard barometric formula to get sea-level pressure from a local reading and
     * an altitude in metres. At altitude 0 it returns localPressure unchanged; at 1000 m the
     * divisor is (1 - 1000/44330)^5.255 ≈ 0.887, so a local 900 hPa gives about 1014.7 hPa.
     */
    public static double calculateSLP(double altitude, double localPressure) {
        return localPressure / Math.pow(1 - altitude / 44330.0, 5.255);
    }

    /**
     * Resizes the calibration views, then lays out the coordinates row and the compass/pressure
     * block for either window mode or full screen. It is called from onChildCreate and on every
     * configuration change, so the layout always matches the current mode.
     */
    private void compatWindowMode(Configuration newConfig) {
        updateCalibrateViewSize();
        if (DisplayUtils.isMzWindowMode(newConfig)) {
            // In window mode the status bar is shown and the block gets a shorter height; only the
            // coordinates row's margins change here, not the block's bottom margin.
            myToolbarManager.showStatusBar();
            ViewGroup.MarginLayoutParams relativeParams =
                    (ViewGroup.MarginLayoutParams) mCoordinatesLayout.getLayoutParams();
            relativeParams.bottomMargin = (int) DimensionUtils.converter.dpToPx(this, getBottomMarginForMzWindowMode());
            if (DeviceUtils.isModelM2531() || DeviceUtils.isModelM2582()) {
                relativeParams.topMargin = (int) DimensionUtils.converter.dpToPx(this, TOP_MARGIN_MZ_MINI_2531_2582);
            }
            mCompassPressureViewLayoutParams.height = (int) DimensionUtils.converter.dpToPx(this, getLayoutParamsHeightForMzWindowMode());
            mCompassPressureView.setLayoutParams(mCompassPressureViewLayoutParams);
            mCoordinatesLayout.setLayoutParams(relativeParams);
        } else {
            ViewGroup.MarginLayoutParams relativeParams =
                    (ViewGroup.MarginLayoutParams) mCoordinatesLayout.getLayoutParams();
            // Full screen restores the resource bottom margin for the coordinates, a fixed 170 dp
            // block height and a model-specific block bottom margin.
            relativeParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.compass_lat_lon_btm);
            mCompassPressureViewLayoutParams.height = (int) DimensionUtils.converter.dpToPx(this, 170F);
            mCompassPressureViewLayoutParams.bottomMargin = (int) DimensionUtils.converter.dpToPx(this, getBottomMarginForCompatWindowMode());
            mCompassPressureView.setLayoutParams(mCompassPressureViewLayoutParams);
            mCoordinatesLayout.setLayoutParams(relativeParams);
        }
    }

    /**
     * Picks the full-screen bottom margin in dp by model, falling back to 75 dp when no listed
     * model matches.
     */
    private float getBottomMarginForCompatWindowMode() {
        if (DeviceUtils.isModel2381()) {
            return BOTTOM_MARGIN_2381;
        } else if (DeviceUtils.isModelM2531()) {
            return BOTTOM_MARGIN_2531;
        } else if (DeviceUtils.isModelM2582()) {
            return BOTTOM_MARGIN_2582;
        } else {
            return BOTTOM_MARGIN_DEFAULT;
        }
    }

    /**
     * Picks the window-mode bottom margin in dp by model, falling back to 15 dp for unlisted
     * models.
     */
    private float getBottomMarginForMzWindowMode() {
        if (DeviceUtils.isModel2481()) {
            return BOTTOM_MARGIN_MZ_MINI_2481;
        } else if (DeviceUtils.isModelM2531()) {
            return BOTTOM_MARGIN_MZ_MINI_2531;
        } else if (DeviceUtils.isModelM2582()) {
            return BOTTOM_MARGIN_MZ_MINI_2582;
        } else {
            return BOTTOM_MARGIN_MZ_MINI_DEFAULT;
        }
    }

    /**
     * Loads a raw resource as an animated GIF. If the resource is missing or unreadable it logs
     * and returns null, which leaves the caller's image view empty.
     */
    private GifDrawable getGifDrawable(int id) {
        GifDrawable drawable;
        try {
            InputStream inputStream = getResources().openRawResource(id);
            drawable = new GifDrawable(inputStream);
        } catch (IOException | Resources.NotFoundException e) {
            Log.e(TAG, "get gif drawable failed", e);
            return null;
        }
        return drawable;
    }

    /**
     * Window-mode block height: 140 dp on M2531 and 150 dp otherwise.
     */
    private float getLayoutParamsHeightForMzWindowMode() {
        if (DeviceUtils.isModelM2531()) {
            return LAYOUT_HEIGHT_MZ_MINI_2531;
        } else {
            return LAYOUT_HEIGHT_MZ_MINI_DEFAULT;
        }
    }

    /**
     * Formats a non-negative decimal degree value as degrees, minutes and seconds, truncating at
     * each step. The fraction is first turned into total seconds and then split. For 39.9042:
     * degree 39, total 3255 seconds (0.9042 × 3600 = 3255.12, truncated), second 3255 % 60 = 15,
     * minute 3255 / 60 = 54, giving 39°54'15". Callers pass absolute values and show the
     * hemisphere separately.
     */
    private String getLocationString(double location) {
        int degree = (int) location;
        int minute = (int) ((location - degree) * 3600);
        int second = minute % 60;
        minute = minute / 60;
        return String.valueOf(degree) + "°"
                + String.valueOf(minute) + "'" + String.valueOf(second) + "\"";
    }

    /**
     * Builds the views and state that the lifecycle callbacks rely on, so it must run after
     * setContentView. Sensors and the location listener are created here but registered only in
     * startRequestLocation.
     */
    private void init() {
        mPermissionHelper = new PermissionHelper()
                .setRationaleTitle(getString(R.string.permission_request_title, getString(R.string.permission_location)))
                .setRationaleMessage(getString(R.string.flyme_internal_app_permission_location_text));
        mCurrentDirection = 0.0f;
        mTargetDirection = 0.0f;
        mStopDrawing = true;
        mOnlyShowCompass = DeviceUtils.isVirtualMachineUser(this);
        // One weak reference is shared by the location listener and both runnables, so neither the
        // location service nor the handler holds the activity strongly.
        WeakReference<CompassActivity> weakReference = new WeakReference<>(this);
        mGpsLocationListener = new GpsLocationListener(weakReference);
        mAccuracyChecker = new CheckAccuracyRunnable(weakReference);
        mInterpolator = new AccelerateInterpolator();
        mLayout = findViewById(R.id.base_container);
        mCompassView = findViewById(R.id.compass);
        mWarning = findViewById(R.id.warning);
        mLatitude = findViewById(R.id.latitude_text);
        mLongitude = findViewById(R.id.longitude_text);
        mPressure = findViewById(R.id.pressure_text);
        mAltitude = findViewById(R.id.altitude_text);
        mLatitudeValue = findViewById(R.id.latitude_value);
        mLongitudeValue = findViewById(R.id.longitude_value);
        mPressureValue = findViewById(R.id.pressure_value);
        mAltitudeValue = findViewById(R.id.altitude_value);
        initCoordinates();
        mCoordinatesLayout = findViewById(R.id.coordinates_layout);
        // Users flagged by isVirtualMachineUser get the compass only: the coordinates are hidden
        // here, and further down the pressure sensor and location are skipped.
        if (mOnlyShowCompass) {
            mCoordinatesLayout.setVisibility(View.GONE);
        } else {
            mCoordinatesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the coordinates does nothing while any provider is on; only when
                    // both are off does it offer to open the location settings.
                    if (mGpsEnable || mNetWorkEnable) {
                        return;
                    }
                    buildUsageStats("click_compass_waring_icon");
                    AlertDialog.Builder builder = new AlertDialog.Builder(CompassActivity.this);
                    builder.setTitle(R.string.gps_hint);
                    builder.setNegativeButton(getResources().getString(R.string.gps_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog can outlive the activity, so it is cancelled only
                                    // while the activity is still alive.
                                    if (!isFinishing() && !isDestroyed()) {
                                        dialog.cancel();
                                    }
                                }
                            }).setPositiveButton(getResources().getString(R.string.gps_open),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    buildUsageStats("click_gps_dialog_open");
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        // fall back to the general settings page
                                        intent.setAction(Settings.ACTION_SETTINGS);
                                        // If the general settings page cannot be opened either,
                                        // nothing is shown.
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                    // Shows the dialog only while the activity is alive; keeping the reference
                    // lets onChildPause dismiss it.
                    if (!isFinishing() && !isDestroyed()) {
                        mAlertDialog = builder.create();
                        mAlertDialog.show();
                    }
                }
            });
        }
        mCalibrateCancel = findViewById(R.id.compass_calibrate_cancel);
        mCalibrateContainer = findViewById(R.id.compass_calibrate_container);
        mCalibrationTip = new CalibrationTipRunnable(weakReference);
        if (canProcessToolbarNavigationBar()) {
            getSupportActionBar().hide();
        }
        if (mCalibrateCancel != null) {
            mCalibrateCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCalibration(false);
                    // During the first calibration the button cancels it and starts the periodic
                    // accuracy check. Afterwards the button reads as ignore and removes that
                    // periodic check, which is what brings the calibration screen back.
                    if (mIsFirstCalibration) {
                        buildUsageStats("click_compass_calibration_cancel");
                        prepareForFirstShow();
                    } else {
                        buildUsageStats("click_compass_calibration_ignore");
                        mCompassHandler.removeCallbacks(mAccuracyChecker);
                    }
                }
            });
        }

        mSensorListener = new MZSensorEventListener();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // TYPE_ORIENTATION supplies the azimuth that drives the dial; the accelerometer is used
        // only to detect the calibration shake.
        mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mAcceleraSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (!mOnlyShowCompass) {
            mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        }
        // Without a pressure sensor, which is always the case in compass-only mode, both the
        // pressure and altitude rows are hidden.
        if (mPressureSensor != null) {
            mPressureUnit = getResources().getString(R.string.pressure_unit);
        } else {
            findViewById(R.id.pressure_layout).setVisibility(View.GONE);
            findViewById(R.id.altitude_layout).setVisibility(View.GONE);
        }

        mCompassPressureView = findViewById(R.id.compass_pressure_layout);
        mCompassPressureViewLayoutParams = (LinearLayout.LayoutParams) mCompassPressureView.getLayoutParams();
        // Sets an initial window-mode height; compatWindowMode, called later in onChildCreate,
        // refines it per model.
        if (DisplayUtils.isMzWindowMode(getResources().getConfiguration())) {
            mCompassPressureViewLayoutParams.height = (int) DimensionUtils.converter.dpToPx(
                    this, LAYOUT_HEIGHT_MZ_MINI_DEFAULT);
            mCompassPressureView.setLayoutParams(mCompassPressureViewLayoutParams);
        }
        mLocationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to providers that are currently enabled.
        mLocationProvider = mLocationManager.getBestProvider(criteria, true);
        mCalibrationIgnore = getResources().getString(R.string.calibration_ignore);

        mGpsEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetWorkEnable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!mGpsEnable && !mNetWorkEnable) {
            buildUsageStats("gps_is_not_open");
        }
        // The ShakeState flags are static and outlive this instance. When both are already set,
        // the calibration screen is hidden and the action bar shown straight away; the sensor is
        // then marked active for later instances.
        if (ShakeState.isSensorActive && ShakeState.isShakeDetected) {
            showCalibration(false);
            getSupportActionBar().show();
        }
        ShakeState.isSensorActive = true;
    }

    /**
     * Resets the coordinate rows to generic labels with "--" placeholders and clears
     * hasShowCoordinates, so a later null fix no longer counts as having coordinates. Does nothing
     * in compass-only mode.
     */
    private void initCoordinates() {
        if (mOnlyShowCompass) {
            return;
        }
        hasShowCoordinates = false;
        mLatitude.setText(R.string.location_latitude);
        mLatitude.setContentDescription(getString(R.string.location_latitude));
        mLongitude.setText(R.string.location_longitude);
        mLongitude.setContentDescription(getString(R.string.location_longitude));
        mLatitudeValue.setText("--");
        mLatitudeValue.setContentDescription("--");
        mLongitudeValue.setText("--");
        mLongitudeValue.setContentDescription("--");
    }

    /**
     * Caps a text view's pixel size when the font scale is above 1. The cap is textSizeMax only on
     * models 2461, 2481 and 2392; on every other model it is 70 px. Right after a configuration
     * change the size is set outright to 50 px in window mode, or to the cap otherwise, even if
     * the text was smaller. Without a change, the text is lowered to the cap only when it is
     * larger: on an unlisted model, 80 px text at scale 1.3 becomes 70 px. At scale 1.0 or below
     * nothing changes.
     */
    private void limitTextSize(@NonNull TextView view, float textSizeMax) {
        final float fontScale = getResources().getConfiguration().fontScale;
        float textSize = view.getTextSize();
        if (!DeviceUtils.isModel2461() && !DeviceUtils.isModel2481() && !DeviceUtils.isModel2392()) {
            textSizeMax = TEXT_SIZE_MAX_LIMIT;
        }

        if (mIsConfigurationChanged && Float.compare(fontScale, 1.0f) > 0) {
            if (DisplayUtils.isMzWindowMode(getResources().getConfiguration())) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_MAX_MZ_WINDOW_LIMIT);
            } else {
                Log.i("CompassActivity", "  , textSizeMax = " + textSizeMax);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMax);
            }
        } else if (Float.compare(textSize, textSizeMax) > 0 && Float.compare(fontScale, 1.0f) > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(textSizeMax, textSize));
        }
    }

    /**
     * Wraps a heading into [0, 360): -10 gives 350 and 370 gives 10. The result is correct only
     * for inputs above -360, which holds for sensor azimuths and the eased values used here.
     */
    private float normalizeDegree(float degree) {
        return (degree + 360.0f) % 360.0f;
    }

    /**
     * Ends the first-calibration phase: the cancel button turns into ignore and the 30 s accuracy
     * check is scheduled. Clearing mIsFirstCalibration keeps both callers from running this again.
     */
    private void prepareForFirstShow() {
        mIsFirstCalibration = false;
        if (mCalibrateCancel != null) {
            mCalibrateCancel.setText(mCalibrationIgnore);
        }
        mCompassHandler.postDelayed(mAccuracyChecker, CALIBRATION_CHECK_GAP);
    }

    /**
     * Re-registers updates every 1000 ms with no minimum distance, from network and GPS, for each
     * provider present in getAllProviders, whether or not it is enabled. Used when a provider is
     * switched on.
     */
    private void requestLocationUpdates() {
        if (mGpsLocationListener != null && !mOnlyShowCompass) {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mGpsLocationListener);
            }
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGpsLocationListener);
            }
        }
    }

    private static final Object requestPressureLock = new Object();

    /**
     * Fetches the sea-level pressure for a fix so updateAltitude can turn pressure readings into
     * altitude. It returns early when there is no pressure sensor, no fix, or when basic mode is
     * on and the network dialog has not been accepted. requestedPressure then limits it to one
     * outstanding or successful request.
     */
    private void requestSlp(Location location) {
        if (mPressureSensor == null) {
            return;
        }
        if (location == null) {
            Log.i(TAG, "requestSlp , location is null");
            return;
        }
        // In basic mode the request also needs the network dialog to have been accepted, since
        // agreeAccessNetwork is set only there.
        if (PrivacyPolicyUtils.isBasicMode() && !agreeAccessNetwork) {
            Log.i(TAG, "requestSlp , basic mode");
            return;
        }
        if (!requestedPressure) {
            requestedPressure = true;
            AltitudeDataManager manager = new AltitudeDataManager();
            // Coordinates are sent as decimal strings. On success the pressure string is parsed
            // into seaLevelPressure; on failure the flag is reset so the next fix or focus gain
            // tries again.
            manager.requestPressure("" + location.getLatitude(),
                    "" + location.getLongitude(),
                    altitudePressureBean -> {
                        if (altitudePressureBean.getValue() != null) {
                            seaLevelPressure = Float.parseFloat(altitudePressureBean.getValue().getPressure());
                            Log.i(TAG, "Mz_net_slp = " + seaLevelPressure);
                            // Recomputes with the last sensor reading, on the main thread since
                            // this runs on OkHttp's. The one-second throttle in updateAltitude can
                            // hold the new value back until the next pressure event.
                            runOnUiThread(() -> updateAltitude(currentPressureValue));
                        }
                        return null;
                    }
                    , () -> {
                        requestedPressure = false;
                        Log.i(TAG, "Mz_net_slp request failed");
                        return null;
                    });
        }
    }

    private void setGpsEnable(boolean gpsEnable) {
        mGpsEnable = gpsEnable;
    }

    private void setNetWorkEnable(boolean mNetWorkEnable) {
        CompassActivity.mNetWorkEnable = mNetWorkEnable;
    }

    /**
     * Switches between the dial and the calibration animation and announces the change for
     * accessibility. Showing acts only while the dial is visible, and hiding only while it is
     * invisible, so repeated calls do nothing. Every hide request, even one that does nothing,
     * sets ShakeState.isShakeDetected.
     */
    private void showCalibration(boolean show) {
        if (!show) ShakeState.isShakeDetected = true;
        if (show && mCompassView.getVisibility() == View.VISIBLE) {
            showWarning(View.GONE);
            mLayout.setVisibility(View.INVISIBLE);
            mCompassView.setVisibility(View.INVISIBLE);
            mCalibrateContainer.setVisibility(View.VISIBLE);
            sendAccessibilityEvent(mCalibrateContainer, AccessibilityEvent.TYPE_VIEW_SELECTED,
                    getString(R.string.compass_calibration_start));
            buildUsageStats("compass_calibration");
        } else if (!show && mCompassView.getVisibility() == View.INVISIBLE) {
            mLayout.setVisibility(View.VISIBLE);
            mCompassView.setVisibility(View.VISIBLE);
            mCalibrateContainer.setVisibility(View.INVISIBLE);
            sendAccessibilityEvent(mCompassView, AccessibilityEvent.TYPE_VIEW_SELECTED,
                    getString(R.string.compass_calibration_finish));
        }
    }

    /**
     * Fills both coordinate rows. Zero and positive latitude count as north, and zero and positive
     * longitude as east; the absolute value goes to getLocationString. It also hides the warning
     * icon.
     */
    private void showCoordinates(double latitude, double longitude) {
        hasShowCoordinates = true;
        String str;
        String locationStr;
        if (latitude >= 0) {
            str = getString(R.string.location_north);
            mLatitude.setText(str);
            mLatitude.setContentDescription(str);
            locationStr = getLocationString(latitude);
            mLatitudeValue.setText(locationStr);
            mLatitudeValue.setContentDescription(locationStr);
        } else {
            str = getString(R.string.location_south);
            mLatitude.setText(R.string.location_south);
            mLatitude.setContentDescription(str);
            locationStr = getLocationString(latitude * -1.0);
            mLatitudeValue.setText(locationStr);
            mLatitudeValue.setContentDescription(locationStr);
        }
        if (longitude >= 0) {
            str = getString(R.string.location_east);
            mLongitude.setText(str);
            mLongitude.setContentDescription(str);
            locationStr = getLocationString(longitude);
            mLongitudeValue.setText(locationStr);
            mLongitudeValue.setContentDescription(locationStr);
        } else {
            str = getString(R.string.location_west);
            mLongitude.setText(str);
            mLongitude.setContentDescription(str);
            locationStr = getLocationString(-1.0 * longitude);
            mLongitudeValue.setText(locationStr);
            mLongitudeValue.setContentDescription(locationStr);
        }
        showWarning(View.GONE);
    }

    /**
     * Shows a one-time dialog asking to allow network use. If it is accepted, agreeAccessNetwork
     * is set and requestSlp is retried with the latest fix; if it is declined, altitude stays at
     * "--" in basic mode.
     */
    private void showNetworkAccessTipsDialog() {
        if (hasShownOnce) {
            Log.i(TAG, "");
            return;
        }
        String[] permission = new String[]{
                Manifest.permission.INTERNET
        };
        String[] description = new String[]{""};
        PermissionDialogBuilder mDialog = new PermissionDialogBuilder(CompassActivity.this,
                R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        mDialog.setAppName(getString(R.string.mz_permission_use_info));
        mDialog.setPermission(permission, description);
        mDialog.setOnPermissionListener((dialog, never_show_again, openSuccess) -> {
            if (openSuccess) {
                agreeAccessNetwork = true;
                requestSlp(currentLocation);
            }
        });
        if (DarkModeUtils.isDarkMode(getApplicationContext())) {
            mDialog.setDark(true);
        }
        mDialog.setCustomNegativeButtonText(getString(R.string.mz_permission_deny));
        mDialog.create().show();
        hasShownOnce = true;
    }

    private void showWarning(int visibility) {
        mWarning.setVisibility(visibility);
    }

    /**
     * Starts everything the screen updates from. It shows the best provider's last-known fix,
     * registers network and GPS updates every 1000 ms regardless of distance, and registers
     * whichever of the orientation, accelerometer and pressure sensors exist at the fastest rate.
     * Only then does it let the dial move.
     */
    private void startRequestLocation() {
        if (mLocationProvider != null && !mOnlyShowCompass) {
            updateLocation(mLocationManager.getLastKnownLocation(mLocationProvider), false);
        }
        if (mGpsLocationListener != null && !mOnlyShowCompass) {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mGpsLocationListener);
            }
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGpsLocationListener);
            }
            mGpsLocationListenerRequested = true;
        }
        if (mOrientationSensor != null) {
            // Usage is reported only when the orientation registration succeeds, but the
            // registered flag is set either way.
            if (mSensorManager.registerListener(mSensorListener, mOrientationSensor, SensorManager.SENSOR_DELAY_FASTEST)) {
                buildUsageStats("compass_direction");
            }
            mSensorListenerRegistered = true;
        }
        if (mAcceleraSensor != null) {
            mSensorManager.registerListener(mSensorListener, mAcceleraSensor, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorListenerRegistered = true;
        }
        if (mPressureSensor != null) {
            mSensorManager.registerListener(mSensorListener, mPressureSensor, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorListenerRegistered = true;
        }
        mStopDrawing = false;
    }

    /**
     * Redraws the altitude at most once per second; calls inside that second are dropped, not
     * queued. Until a sea-level pressure arrives it shows "--". After that,
     * SensorManager.getAltitude applies the barometric formula: sea level 1013.25 hPa and a
     * reading of 900 hPa give about 988.6 m, shown as "988.6" inside the altitude string.
     */
    private void updateAltitude(float currentPressure) {
        if (System.currentTimeMillis() - lastUpdateAltitudeTime > 1000) {
            if (seaLevelPressure == NO_SLP_VALUE) {
                mAltitudeValue.setText("--");
            } else {
                double altitude = SensorManager.getAltitude((float) seaLevelPressure, currentPressure);
                altitudeFormat.setRoundingMode(RoundingMode.HALF_UP);
                mAltitudeValue.setText(String.format(getString(R.string.text_altitude), altitudeFormat.format(altitude)));
            }
            lastUpdateAltitudeTime = System.currentTimeMillis();
        }
    }

    /**
     * Sizes the calibration animation, tip and cancel button as fractions of the display height,
     * and reloads the calibration GIF on each call. On a 2400 px display the animation gets a 525
     * px top margin and a 735 px height, the tip a 131 px margin and the button a 480 px margin.
     */
    private void updateCalibrateViewSize() {
        WindowManager wm = getWindowManager();
        if (wm == null) {
            return;
        }
        View calibrateImageView = findViewById(R.id.compass_calibrate);
        FixGifImageView gifImageView = ((FixGifImageView) calibrateImageView);
        gifImageView.setImageDrawable(getGifDrawable(R.raw.calibrate));
        if (calibrateImageView != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) calibrateImageView.getLayoutParams();
            layoutParams.topMargin = (int) (wm.getDefaultDisplay().getHeight() * 0.21875f);
            layoutParams.height = (int) (wm.getDefaultDisplay().getHeight() * 0.30625f);
            calibrateImageView.setLayoutParams(layoutParams);
        }
        View calibrate_tip = findViewById(R.id.compass_calibrate_tip);
        if (calibrate_tip != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) calibrate_tip.getLayoutParams();
            layoutParams.topMargin = (int) (wm.getDefaultDisplay().getHeight() * 0.0546875f);
            calibrate_tip.setLayoutParams(layoutParams);
        }
        if (mCalibrateCancel != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCalibrateCancel.getLayoutParams();
            layoutParams.topMargin = (int) (wm.getDefaultDisplay().getHeight() * 0.2f);
            mCalibrateCancel.setLayoutParams(layoutParams);
        }
    }

    /**
     * Applies a fix, or null for "no fix", to the coordinate rows and warning icon; later set to
     * true keeps the existing text instead of resetting to placeholders. Non-null fixes are saved
     * in currentLocation, and every call asks for sea-level pressure.
     */
    private void updateLocation(Location location, boolean later) {
        if (mOnlyShowCompass) {
            Log.i("CompassActivity", "OnlyShowCompass can not updateLocation!");
            return;
        }
        if (location != null) {
            currentLocation = location;
        }
        requestSlp(location);
        // A hidden dial means the calibration screen is up. The coordinates still update in the
        // background, and the warning shows only when there is no fix and both providers are off.
        if (mCompassView.getVisibility() == View.INVISIBLE) {
            showWarning(View.GONE);
            if (location != null) {
                showCoordinates(location.getLatitude(), location.getLongitude());
            } else {
                if (mGpsEnable || mNetWorkEnable) {
                    showWarning(View.GONE);
                } else {
                    showWarning(View.VISIBLE);
                }
            }
        } else {
            boolean gpsIsOpen = mGpsEnable || mNetWorkEnable;
            // Keeps the coordinates already on screen when a provider is on but returns no fix.
            if (location == null && hasShowCoordinates && gpsIsOpen) {
                return;
            }
            if (gpsIsOpen) {
                if (location == null) {
                    // A provider is on but there is no fix yet: show placeholders, no warning, and
                    // no click-through to the settings dialog.
                    if (!later) initCoordinates();
                    mCoordinatesLayout.setClickable(false);
                    showWarning(View.GONE);
                    return;
                }
                mCoordinatesLayout.setClickable(false);
                showWarning(View.GONE);
                showCoordinates(location.getLatitude(), location.getLongitude());
            } else {
                // Both providers are off: show placeholders and the warning icon, and make the row
                // clickable so the settings dialog can open.
                if (!later) initCoordinates();
                mCoordinatesLayout.setClickable(true);
                showWarning(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the toolbar and system UI after a short delay: 300 ms on M2431 and 400 ms elsewhere.
     */
    void autoHideToolbarAndSystemUi() {
        if (DeviceUtils.isModelM2431()) {
            getWindow().getDecorView().postDelayed(mAutoHideControlPanels, 300);
        } else {
            getWindow().getDecorView().postDelayed(mAutoHideControlPanels, 400);
        }
    }

    @Override
    public String getClassName() {
        return CompassActivity.class.getName();
    }

    @Override
    protected boolean handleContentTouch() {
        processToolbar();
        return true;
    }

    /**
     * The layout must be set before init, because init looks up views. The permission list is
     * fixed here and requested again on each resume.
     */
    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        mPageName = "page_compass";
        setContentView(R.layout.activity_compass);
        setTitle(R.string.compass);
        getSupportActionBar().setTitle(R.string.compass);
        init();
        // From API 31, HIGH_SAMPLING_RATE_SENSORS is needed for sensor rates above 200 Hz, which
        // SENSOR_DELAY_FASTEST can request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.HIGH_SAMPLING_RATE_SENSORS
            };
        } else {
            mPermissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        autoHideToolbarAndSystemUi();
        compatWindowMode(getResources().getConfiguration());
    }

    @Override
    protected void onChildDestroy() {
        // Drops the self-reposting accuracy check and any pending calibration tip; otherwise the
        // check would keep rescheduling itself.
        mCompassHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onChildPause() {
        // Stops dial movement first, then unregisters every sensor bound to the listener and stops
        // location updates so nothing keeps running while paused. Dialogs tied to the window are
        // closed as well.
        mStopDrawing = true;
        if (mSensorListenerRegistered && (mOrientationSensor != null || mAcceleraSensor != null || mPressureSensor != null)) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        if (mGpsLocationListenerRequested && mGpsLocationListener != null && !mOnlyShowCompass) {
            mLocationManager.removeUpdates(mGpsLocationListener);
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if (mPermissionHelper != null) {
            mPermissionHelper.dismissRationale();
        }
    }

    @Override
    protected void onChildRestart() {
        // Provider states are re-read on return, since they may have been changed in the settings
        // page opened from the dialog.
        mGpsEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetWorkEnable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!mGpsEnable && !mNetWorkEnable) {
            buildUsageStats("gps_is_not_open");
        }
    }

    @Override
    protected void onChildResume() {
        // Location and sensors start here only when requestPermissions returns true; otherwise
        // onRequestPermissionsResult starts them once the permissions are granted. In basic mode
        // the network dialog follows.
        if (mPermissionHelper != null && mPermissionHelper.requestPermissions(this, mPermissions, PERMISSIONS_REQUEST_CODE)) {
            startRequestLocation();
            if (PrivacyPolicyUtils.isBasicMode()) {
                showNetworkAccessTipsDialog();
            }
        }
    }

    @Override
    protected void onChildStart() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lays the screen out again for the new mode; the flag makes the next pressure update
        // re-apply the text-size caps.
        compatWindowMode(newConfig);
        mIsConfigurationChanged = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                // Every requested permission must be granted. A denial, or an empty result from an
                // interrupted request, closes the screen.
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(result -> result == PackageManager.PERMISSION_GRANTED)) {
                    startRequestLocation();
                    if (PrivacyPolicyUtils.isBasicMode()) {
                        showNetworkAccessTipsDialog();
                    }
                } else {
                    Log.d(TAG, "Compass request permission failed and finish.");
                    finish();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On every focus gain, the calibration tip is announced again after 1.5 s if the
        // calibration screen is up, the resume path runs again, and the sea-level pressure request
        // is retried with the saved fix.
        if (hasFocus) {
            if (mCalibrateContainer != null && mCalibrateContainer.getVisibility() == View.VISIBLE) {
                if (mCalibrationTip != null) {
                    mCompassHandler.postDelayed(mCalibrationTip, 1500);
                }
            }
            onChildResume();
            requestSlp(currentLocation);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected boolean setFullScreen() {
        // Requests full screen exactly when the device has a navigation bar.
        return SystemBarUtils.hasNavigationBar(this);
    }

    /*
    Air Pressure
     */
    public void updatePressure(float pressureValue) {
        // Shows a pressure reading clamped to 307..1100 hPa and rounded half up, followed by the
        // unit string: 1200.4 becomes "1100" and 1013.5 becomes "1014". It also refreshes the
        // labels and applies the text-size caps to all eight coordinate, pressure and altitude
        // views, so the caps for the coordinate rows also depend on pressure events.
        float data = pressureValue;
        // clamp the reading to the range 307..1100
        if (307.0f > data) {
            data = 307.0f;
        } else if (1100.0f < data) {
            data = 1100.0f;
        }
        pressureFormat.setRoundingMode(RoundingMode.HALF_UP);
        String str = pressureFormat.format(data) + getString(R.string.pressure_unit);
        mPressureValue.setText(str);
        String label = getString(R.string.pressure);
        mPressure.setText(label);
        mPressure.setContentDescription(label);
        label = getString(R.string.altitude);
        mAltitude.setText(label);
        mAltitude.setContentDescription(label);
        limitTextSize(mPressureValue, VALUE_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mLatitudeValue, VALUE_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mLongitudeValue, VALUE_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mAltitudeValue, VALUE_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mLongitude, TEXT_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mLatitude, TEXT_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mPressure, TEXT_SIZE_MAX_LIMIT_2461_2481);
        limitTextSize(mAltitude, TEXT_SIZE_MAX_LIMIT_2461_2481);
        // Clearing the flag here makes the forced post-change size apply only to the first
        // pressure update after a configuration change.
        if (mIsConfigurationChanged)
            mIsConfigurationChanged = false;
    }

    /**
     * Handles orientation, accelerometer and pressure sensor updates.
     */
    private class MZSensorEventListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only orientation accuracy is tracked; it decides both when calibration ends and what
            // the periodic check sees.
            if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
                mAccuracy = accuracy;
                Log.d(TAG, "onAccuracyChanged accuracy = " + accuracy);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            // The recalibrate will be finished if the accuracy field is highest in the time gap.
            if (mFirstCalibrateTime != 0 && currentTime - mFirstCalibrateTime > CALIBRATION_SHOW_GAP
                    && mAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                // Hides the calibration screen only if it is showing; ending the first phase runs
                // even if the screen was never shown.
                if (mCompassView != null && mCompassView.getVisibility() == View.INVISIBLE) {
                    Log.d(TAG, "Calibrate successfully!");
                    showCalibration(false);
                }
                if (mIsFirstCalibration) {
                    prepareForFirstShow();
                }
            }
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_ORIENTATION) {
                // values[0] is the azimuth in degrees.
                float direction = event.values[0];
                mTargetDirection = normalizeDegree(direction);
                if (mCompassView != null && !mStopDrawing) {
                    float to = mTargetDirection;
                    // Takes the short way round: going from 350 toward 10, the target is treated
                    // as 370, so the dial turns +20 rather than -340.
                    if (to - mCurrentDirection > 180) {
                        to -= 360;
                    } else if (to - mCurrentDirection < -180) {
                        to += 360;
                    }

                    // distance is clamped only to choose the easing input. Gaps over 0.1° use 0.4,
                    // giving a factor of 0.16 with the default AccelerateInterpolator (t²);
                    // smaller gaps use 0.3, giving 0.09. The step itself is the full gap times
                    // that factor, so 350 heading toward 370 moves to 353.2.
                    float distance = to - mCurrentDirection;
                    if (Math.abs(distance) > MAX_ROATE_DEGREE) {
                        distance = distance > 0 ? MAX_ROATE_DEGREE : (-1 * MAX_ROATE_DEGREE);
                    }
                    mCurrentDirection = normalizeDegree(mCurrentDirection
                            + ((to - mCurrentDirection) * mInterpolator
                            .getInterpolation(Math.abs(distance) >= MAX_ROATE_DEGREE ? 0.4f : 0.3f)));
                    // Redraws only after a move of more than 0.05° since the last draw, which
                    // avoids redundant redraws at the fastest sensor rate.
                    if (Math.abs(mLastDirection - mCurrentDirection) > 0.05) {
                        // Values just under 360 would truncate to 359 in the int cast, so they
                        // snap to 0 and north shows as 0.
                        if (mCurrentDirection < 360 && mCurrentDirection > 359.5) {
                            mCurrentDirection = 0;
                        }
                        mCompassView.setDegree((int) mCurrentDirection);
                        mLastDirection = mCurrentDirection;
                    }
                }
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;
                // A reading above 18 m/s² on any axis, nearly twice gravity, counts as the
                // calibration shake; it starts the 3 s window once, during the first calibration
                // only.
                if (mIsFirstCalibration && !mHasRecordFirstCalibrate
                        && (Math.abs(values[0]) > 18 || Math.abs(values[1]) > 18 || Math.abs(values[2]) > 18)) {
                    Log.d(TAG, "Start to calibrate");
                    mFirstCalibrateTime = System.currentTimeMillis();
                    mHasRecordFirstCalibrate = true;
                }
            } else if (type == Sensor.TYPE_PRESSURE) {
                // Saved so requestSlp's callback can recompute the altitude later.
                currentPressureValue = event.values[0];
                updatePressure(currentPressureValue);
                updateAltitude(currentPressureValue);
            }
        }
    }

    /**
     * Periodic accuracy check posted on mCompassHandler. When accuracy is below high and the dial
     * is visible, it starts a new calibration window and shows the calibration screen. It always
     * reposts itself every CALIBRATION_CHECK_GAP ms, so it keeps running until the ignore button
     * or onChildDestroy removes it.
     */
    private static class CheckAccuracyRunnable implements Runnable {
        WeakReference<CompassActivity> mWeakReference;

        public CheckAccuracyRunnable(WeakReference<CompassActivity> weakReference) {
            this.mWeakReference = weakReference;
        }

        @Override
        public void run() {
            CompassActivity activity = mWeakReference.get();
            if (activity.mAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH && activity.mCompassView.getVisibility() == View.VISIBLE) {
                activity.mFirstCalibrateTime = System.currentTimeMillis();
                activity.showCalibration(true);
            }
            activity.mCompassHandler.postDelayed(activity.mAccuracyChecker, CALIBRATION_CHECK_GAP);
        }
    }

    /**
     * Announces the calibration prompt again for accessibility if the calibration screen is still
     * visible when it runs; it does nothing once the activity has been collected.
     */
    private static class CalibrationTipRunnable implements Runnable {
        WeakReference<CompassActivity> mWeakReference;

        public CalibrationTipRunnable(WeakReference<CompassActivity> weakReference) {
            mWeakReference = weakReference;
        }

        @Override
        public void run() {
            CompassActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            if (activity.mCalibrateContainer != null && activity.mCalibrateContainer.getVisibility() == View.VISIBLE) {
                activity.sendAccessibilityEvent(activity.mCalibrateContainer, AccessibilityEvent.TYPE_VIEW_SELECTED,
                        activity.getString(R.string.compass_calibration_start));
            }
        }
    }

    /**
     * Forwards location callbacks to the activity through the weak reference, and each callback
     * returns early once the activity is gone. Provider on/off changes update the shared flags
     * before calling updateLocation, because updateLocation uses them to choose between
     * placeholders and the warning.
     */
    private static class GpsLocationListener implements LocationListener {
        WeakReference<CompassActivity> mWeakReference;

        public GpsLocationListener(WeakReference<CompassActivity> weakReference) {
            mWeakReference = weakReference;
        }

        @Override
        public void onLocationChanged(Location location) {
            CompassActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            activity.updateLocation(location, false);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("CompassActivity", provider + " is onProviderDisabled");
            CompassActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                activity.setGpsEnable(false);
                activity.updateLocation(null, false);
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                activity.setNetWorkEnable(false);
                activity.updateLocation(null, false);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("CompassActivity", provider + " is onProviderEnabled");
            CompassActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                activity.setGpsEnable(true);
                // A re-enabled provider shows its last-known fix at once and re-registers updates
                // from both providers.
                activity.updateLocation(activity.mLocationManager.
                        getLastKnownLocation(provider), false);
                activity.requestLocationUpdates();
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                activity.setNetWorkEnable(true);
                activity.updateLocation(activity.mLocationManager.
                        getLastKnownLocation(provider), false);
                activity.requestLocationUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            CompassActivity activity = mWeakReference.get();
            if (activity == null) {
                return;
            }
            // When a provider goes out of service, the best provider chosen in init supplies the
            // last-known fix instead.
            if (status != LocationProvider.OUT_OF_SERVICE) {
                activity.updateLocation(activity.mLocationManager.getLastKnownLocation(provider), false);
            } else {
                activity.updateLocation(activity.mLocationManager.getLastKnownLocation(activity.mLocationProvider), false);
            }
        }
    }
}
