/*
 * Drives a protractor screen that overlays an angle dial on a live back-camera preview. onResume
 * checks the camera permission, and initCamera then waits for the CameraX provider so that
 * setUpCamera can bind preview and capture use cases to this fragment's lifecycle. onPause unbinds
 * them and disables the buttons. The cameraState field ties the methods together: 0 keeps the
 * preview hidden behind the overlay's background, 2 is full screen with the live preview showing,
 * 1 freezes a preview frame on the overlay, and -1 means setup failed. The dial reports angles and
 * the orientation sensor reports roll, which drive the degree label's text and rotation.
 */
package app.dice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.RulerActivity;
import com.meizu.flyme.toolbox.bizcore.mirror.MirrorXFragment;
import com.meizu.flyme.toolbox.widget.AngleRulerView;

import app.device.AnalyticsTracker;
import app.device.OrientationListener;
import app.device.PermissionHelper;
import app.device.SystemBarUtils;

import app.display.DisplayUtils;

import java.text.DecimalFormat;

public class AngleRulerFragment extends Fragment implements OrientationListener.OrientationCallback,
        AngleRulerView.OnAngleChangedListener {
    private static final String TAG = "AngleRulerFragment";
    /**
     * One decimal place; onAngleChanged passes the absolute angle, so -45.06 shows as "45.1°".
     */
    private static final DecimalFormat DEGREE_FORMAT = new DecimalFormat("0.0");

    /**
     * Cast from getActivity in onCreate, so the host must be a RulerActivity or the cast throws.
     * It supplies the action bar and window changed when switching modes.
     */
    private RulerActivity activity;
    private OrientationListener sensorHelper;
    /**
     * Time of the last accepted click in milliseconds; onClick drops taps within 300 ms of it.
     */
    private long lastClickTime;

    private View rootView;
    private PreviewView previewView;
    private ImageView overlayView;
    private ImageButton startButton;
    private ImageButton lockButton;
    private TextView degreeText;
    // -1 unavailable, 0 normal, 1 preview paused, 2 preview resumed
    private int cameraState = -1;
    private final int CAM_UNAVAILABLE = -1;
    /**
     * Set when the provider future completes and kept so onPause can unbind the use cases.
     */
    private ProcessCameraProvider cameraProvider = null;
    private ImageCapture imageCapture = null;
    private PermissionHelper permissionHelper;

    /**
     * Unchecked cast to whatever type the caller assigns to, so a wrong type fails at the call
     * site. It needs rootView from onCreateView.
     */
    @SuppressWarnings("unchecked")
    private <T> T findView(int id) {
        return (T) rootView.findViewById(id);
    }

    private void initViews() {
        // Raises the bottom controls by the navigation bar height, added to the margin set in the
        // layout.
        if (SystemBarUtils.hasNavigationBar(activity)) {
            View  bottomBar = findView(R.id.bottom_bar);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)bottomBar.getLayoutParams();
            lp.bottomMargin += SystemBarUtils.getNavigationBarHeight(activity);
            bottomBar.setLayoutParams(lp);
        }

        previewView = findView(R.id.preview_view);
        // COMPATIBLE renders through a TextureView; toggleLock later reads frames from it with
        // getBitmap.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        overlayView = findView(R.id.overlay);
        startButton = findView(R.id.startPreview);
        // Both buttons share onClick, which debounces and dispatches by view id.
        startButton.setOnClickListener(this::onClick);
        lockButton = findView(R.id.lockPreview);
        lockButton.setOnClickListener(this::onClick);
        degreeText = findView(R.id.degreeText);
        AngleRulerView dashboardView = findView(R.id.dashboardView);
        dashboardView.setOnAngleChangedListener(this);
    }

    /**
     * Runs on the main executor after the provider future completes, so get() returns without
     * waiting. A null provider or any thrown exception marks the camera unavailable with both
     * buttons disabled.
     */
    private void setUpCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            cameraProvider = cameraProviderFuture.get();
            if (cameraProvider == null) {
                cameraState = CAM_UNAVAILABLE;
                updateStartButton(false, false);
                updateLockButton(false, false);
                Log.e(TAG, "Unable to setUpCamera CameraProvider is null");
                return;
            }

            Rect screenSize = new Rect();
            // Uses window bounds on API 30 and newer and the default display size before that.
            // Width and height choose the aspect ratio index used by both use cases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                screenSize = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            } else {
                activity.getWindowManager().getDefaultDisplay().getRectSize(screenSize);
            }
            Log.i(TAG, "Screen metrics: " + screenSize.width() + " x " + screenSize.height());
            int aspectRatio = MirrorXFragment.Companion.getAspectRatioIndex(screenSize.width(), screenSize.height());
            Log.i(TAG, "Preview aspect ratio: " + aspectRatio);
            // Preview and capture both take the display's current rotation.
            int rotation = previewView.getDisplay().getRotation();
            // preview
            Preview preview = new Preview.Builder()
                    .setTargetAspectRatio(aspectRatio)
                    .setTargetRotation(rotation)
                    .build();
            // capture
            imageCapture = new ImageCapture.Builder()
                    .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetAspectRatio(aspectRatio)
                    .setTargetRotation(rotation)
                    .build();
            // Select back sensor as a default
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();
            // must be called any use case
            cameraProvider.unbindAll();
            // Attach use cases to the camera with the same lifecycle owner
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            // Connect the preview use case to the previewView
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // The overlay is shown before a state is chosen; its background color or frozen bitmap
            // decides whether the live preview shows through.
            overlayView.setVisibility(View.VISIBLE);

            // States 1 and 2 survive onPause, so a resume restores the full-screen buttons, and in
            // state 1 the overlay still holds the frozen bitmap. Any other state, including -1
            // left by an earlier failure, restarts in state 0 behind a black overlay.
            if (cameraState == 2 || cameraState == 1) {
                if (cameraState == 2) {
                    Log.i(TAG, " , setUpCamera CAM_PREVIEW_RESUME");
                    updateStartButton(true, true);
                    updateLockButton(true, false);
                } else {
                    Log.i(TAG, " , setUpCamera CAM_PREVIEW_PAUSE");
                    updateStartButton(true, true);
                    updateLockButton(true, true);
                }
            } else {
                Log.i(TAG, " , setUpCamera normal");
                overlayView.setBackgroundColor(Color.BLACK);
                cameraState = 0;
                updateStartButton(true, false);
                updateLockButton(false, false);
            }
        } catch (Exception e) {
            // Any failure while building or binding, for example no camera matching the
            // back-facing selector, marks the camera unavailable.
            Log.e(TAG, "Unable to setUpCamera", e);
            cameraState = CAM_UNAVAILABLE;
            updateStartButton(false, false);
            updateLockButton(false, false);
        }
    }

    /**
     * Acts only in full-screen states. In state 2 it copies the current preview bitmap onto a
     * black-backed overlay and moves to 1. In state 1 it clears the overlay so the live preview
     * shows again and moves to 2. States 0 and -1 ignore the tap.
     */
    private void toggleLock() {
        if (cameraState == 2) {
            // freeze the current preview frame
            Bitmap bitmap = previewView.getBitmap();
            overlayView.setImageBitmap(bitmap);
            overlayView.setBackgroundColor(Color.BLACK);
            updateLockButton(true, true);
            // Only locking is tracked; unlocking sends no event.
            trackEvent("rule_liveprotractor_lock");
            cameraState = 1;
        } else if (cameraState == 1) {
            updateLockButton(true, false);
            overlayView.setImageBitmap(null);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
            cameraState = 2;
        }
    }

    /**
     * isVisible shows or hides the button, and state picks the locked icon over the unlocked one.
     * Does nothing until initViews has set the button.
     */
    private void updateLockButton(boolean isVisible, boolean state) {
        if (lockButton == null) {
            return;
        }
        lockButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        lockButton.setImageResource(state ? R.drawable.camera_locked : R.drawable.camera_unlock_bg);
    }

    /**
     * A disabled button always shows camera_disable whatever state is. When enabled, state true
     * shows the open icon used in states 1 and 2.
     */
    private void updateStartButton(boolean enabled, boolean state) {
        if (startButton == null) {
            return;
        }
        startButton.setEnabled(enabled);
        if (enabled) {
            startButton.setImageResource(state ? R.drawable.camera_open : R.drawable.camera_close_bg);
        } else {
            startButton.setImageResource(R.drawable.camera_disable);
        }
    }

    private void initCamera(Context context) {
        // The listener runs on the main thread, which CameraX binding and the view updates in
        // setUpCamera require.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> setUpCamera(cameraProviderFuture),
                ContextCompat.getMainExecutor(context));
    }

    /**
     * Switches between state 0 and the full-screen states. Entering makes the action bar and
     * status bar transparent and clears the overlay so the live preview shows. Leaving restores
     * the header background and covers the preview with the header color. State -1 ignores the
     * tap, and the analytics value is 2 for entering and 1 for leaving.
     */
    private void toggleToolbar() {
        if (cameraState == 0) {
            //enter full screen UI mode
            activity.getSupportActionBar().setBackgroundDrawable(
                    AppCompatResources.getDrawable(getContext(), R.drawable.mz_dialog_background_transparent));
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            cameraState = 2;
            overlayView.setImageBitmap(null);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
            updateStartButton(true, true);
            updateLockButton(true, false);
            trackEventWithValue("rule_liveprotractor_click", "2");
        } else if (cameraState == 2 || cameraState == 1) {
            //exit full screen UI mode
            activity.getSupportActionBar().setBackgroundDrawable(
                    AppCompatResources.getDrawable(getContext(), R.drawable.toolbox_window_head_f11));
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.window_head_bg));
            cameraState = 0;
            overlayView.setImageBitmap(null);
            overlayView.setBackgroundColor(getResources().getColor(R.color.window_head_bg));
            updateStartButton(true, false);
            updateLockButton(false, false);
            trackEventWithValue("rule_liveprotractor_click", "1");
        }
    }

    @Override
    public void onAngleChanged(float angle) {
        // The sign is dropped, so both directions read as a positive angle.
        String degree = DEGREE_FORMAT.format(Math.abs(angle)) + "\u00B0";
        degreeText.setText(degree);
    }

    @Override
    public void onOrientationChanged(float pitch, float roll) {
        // setRotation takes degrees, so the roll value is used directly as the label's rotation.
        degreeText.setRotation(roll);
    }

    void trackEvent(String event) {
        trackEventWithValue(event, null);
    }

    void trackEventWithValue(String event, String value) {
        // Uses the application context for the tracker and files every event under the protractor
        // page.
        Context context = activity.getApplication();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
        tracker.trackEvent(event, "page_protractor", value);
    }

    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // Taps less than 300 ms after the last accepted one are dropped. After a tap accepted at
        // 1000 ms, a tap at 1200 ms is ignored and one at 1300 ms goes through, because
        // lastClickTime only moves on accepted taps.
        if (now - lastClickTime < 300) {
            return;
        }
        lastClickTime = now;

        int id = v.getId();
        if (id == R.id.lockPreview) {
            toggleLock();
        } else if (id == R.id.startPreview) {
            toggleToolbar();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Entering the window mode forces states 1 and 2 back to state 0 with the header restored
        // and the preview covered by a fixed color. States 0 and -1 are left alone.
        if (DisplayUtils.isMzWindowMode(newConfig)) {
             if (cameraState == 2 || cameraState == 1) {
                activity.getSupportActionBar().setBackgroundDrawable(
                        AppCompatResources.getDrawable(getContext(), R.drawable.toolbox_window_head_f11));
                activity.getWindow().setStatusBarColor(getResources().getColor(R.color.window_head_bg));
                cameraState = 0;
                overlayView.setImageBitmap(null);
                overlayView.setBackgroundColor(0xFF191A23);
                updateStartButton(true, false);
                updateLockButton(false, false);
             }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives the home item in onOptionsItemSelected.
        setHasOptionsMenu(true);
        activity = (RulerActivity) getActivity();
        activity.setTitle(R.string.protractor);
        activity.autoHideTitleBar();
        // Created here but only listening between onResume and onPause.
        sensorHelper = new OrientationListener(activity);
        // Paired with the page stop reported in onDestroy.
        AnalyticsTracker.getInstance(activity.getApplicationContext()).onPageStart("page_protractor");
        // Sets the rationale title and message for the camera request made in onResume; onPause
        // dismisses any rationale still showing.
        permissionHelper = new PermissionHelper()
                .setRationaleTitle(getString(R.string.permission_request_title, getString(R.string.permission_camera)))
                .setRationaleMessage(getString(R.string.flyme_internal_app_permission_camera_text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_angle_ruler, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        AnalyticsTracker.getInstance(activity.getApplicationContext()).onPageStop("page_protractor");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the activity is missing or finishing, this case falls through to default
                // and the superclass handles the item.
                if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                    return true;
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor updates, removes any rationale and unbinds camera use cases. cameraState is
        // kept so the next setUpCamera can restore the mode.
        if (sensorHelper != null) {
            sensorHelper.stopListening();
        }
        if (permissionHelper != null) {
            permissionHelper.dismissRationale();
        }

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        // The buttons stay disabled until setUpCamera runs again after a resume.
        updateStartButton(false, false);
        updateLockButton(false, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 100 is the request code passed from onResume; other codes are ignored.
        if (requestCode != 100) {
            return;
        }

        // An empty result, which the platform returns when the request is interrupted, or a denial
        // finishes the host activity.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "AngleRuler request permission failed and finish.");
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // check permission of camera
        if (PermissionHelper.hasCameraPermission(getContext())) {
            // With permission, the provider is fetched again on every resume, and setUpCamera
            // rebinds the use cases that onPause removed.
            initCamera(activity);
        } else {
            // A grant is not acted on in onRequestPermissionsResult, so the camera starts on a
            // later onResume.
            updateStartButton(false, false);
            //request permission if we don't have it yet.
            permissionHelper.requestPermissionsForFragment(
                    this,
                    PermissionHelper.CAMERA_PERMISSIONS,
                    100);
        }

        if (sensorHelper != null) {
            // Roll updates arrive through onOrientationChanged until onPause stops them.
            sensorHelper.startListening(this);
        }
    }
}
