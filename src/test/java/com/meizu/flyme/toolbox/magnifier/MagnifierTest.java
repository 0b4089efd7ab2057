/*
 * Robolectric tests of the magnifier screen opened from the launcher grid. With the camera
 * granted, it shows a preview whose slider, zoom buttons and D-pad keys set the back camera's zoom
 * ratio, and whose light button toggles the torch. Without the grant, a permission fragment asks
 * first and a refusal finishes the activity. Every expected ratio fits 1 + 0.07 × progress, so
 * progress 0–100 maps to zoom 1–8. Helpers idle the main looper after actions so fragment
 * transactions and queued work have run before asserting, and the last test feeds synthetic
 * two-finger events straight into MagnifierPreview.
 */
package com.meizu.flyme.toolbox.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.camera.core.Camera;
import androidx.camera.core.TorchState;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.MagnifierActivity;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.MagnifierHost;
import com.meizu.flyme.toolbox.widget.MagnifierPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagnifierTest {
    @Test
    public void gridOpensPreviewThatZoomsBySliderAndButtonsAndLightsTheTorch() {
        // The grant comes before the activity opens, so the first fragment shown is the preview
        // rather than the permission step that the third test meets.
        MagnifierHost.grantCamera();
        MagnifierActivity activity = Launcher.openFromGrid(Launcher.MAGNIFIER);
        assertTrue(shown(activity) instanceof MagnifierFragment);
        // Measures the window at 1080×1920 so the panel has a size for the bitmap below and the
        // slider has a width for the drag later; unlaid views keep width 0.
        layOut(activity);
        PreviewView preview = activity.findViewById(R.id.magnifier_preview);
        assertNotNull(preview.getBitmap());
        View panel = activity.findViewById(R.id.bottom_panel);
        // Only the panel's background is drawn into the bitmap, and the pixel sampled sits just
        // inside its corner; the expected colour is fully opaque.
        Bitmap drawn = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.getBackground().draw(new Canvas(drawn));
        assertEquals(0xFF0A0A0A, drawn.getPixel(1, 1));

        Camera camera = MagnifierHost.backCamera(activity);
        SeekBar slider = activity.findViewById(R.id.seekbar);
        // Opening state: progress 50 gives 1 + 0.07 × 50 = 4.5.
        assertEquals(50, slider.getProgress());
        assertEquals(4.5f, zoom(camera), 0.01f);

        // Dragging the thumb to three quarters of the track gives progress 75, zoom 1 + 0.07 × 75
        // = 6.25.
        drag(slider, 0.75f);
        assertEquals(75, slider.getProgress());
        assertEquals(6.25f, zoom(camera), 0.01f);
        // The enlarge button adds 10: 75 becomes 85, zoom 6.95.
        activity.findViewById(R.id.img_scale_big).performClick();
        assertEquals(85, slider.getProgress());
        assertEquals(6.95f, zoom(camera), 0.01f);

        ImageView light = activity.findViewById(R.id.flash_light);
        // The first click turns the torch on and swaps the icon; the second turns it off and the
        // description goes back to magnifier_flash_light_open.
        light.performClick();
        assertEquals(TorchState.ON, (int) camera.getCameraInfo().getTorchState().getValue());
        assertEquals(R.drawable.magnifier_flashlight_on, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        assertEquals(TorchState.OFF, (int) camera.getCameraInfo().getTorchState().getValue());
        assertEquals(activity.getString(R.string.magnifier_flash_light_open), light.getContentDescription());
    }

    @Test
    public void zoomKeysAndButtonsStepTheBarAndStopAtTheEndsOfTheRange() {
        MagnifierHost.grantCamera();
        MagnifierActivity activity = Launcher.openFromGrid(Launcher.MAGNIFIER);
        Camera camera = MagnifierHost.backCamera(activity);
        SeekBar slider = activity.findViewById(R.id.seekbar);

        // One left key press lowers progress by 5 (50 to 45, zoom 4.15), while each zoom-out click
        // lowers it by 10 (45 to 5 after four).
        key(slider, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals(45, slider.getProgress());
        assertEquals(4.15f, zoom(camera), 0.01f);
        click(activity, R.id.img_scale_small, 4);
        assertEquals(5, slider.getProgress());
        // This click would reach −5 but stops at 0, the minimum, where zoom is exactly 1.
        click(activity, R.id.img_scale_small, 1);
        assertEquals(0, slider.getProgress());
        assertEquals(1f, zoom(camera), 0f);

        // Eleven right presses climb from 0 to 55, four enlarge clicks reach 95 (zoom 7.65), and
        // the next is held at 100 instead of 105, zoom exactly 8.
        key(slider, KeyEvent.KEYCODE_DPAD_RIGHT, 11);
        click(activity, R.id.img_scale_big, 4);
        assertEquals(95, slider.getProgress());
        assertEquals(7.65f, zoom(camera), 0.01f);
        click(activity, R.id.img_scale_big, 1);
        assertEquals(100, slider.getProgress());
        assertEquals(8f, zoom(camera), 0f);
    }

    @Test
    public void withoutPermissionTheStepAsksFirstThenShowsThePreview() {
        // No grant here, so the permission fragment shows and a CAMERA request is recorded.
        MagnifierActivity activity = Launcher.openFromGrid(Launcher.MAGNIFIER);
        assertTrue(shown(activity) instanceof PermissionsCheckFragment);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // The host grant is set before the granted result is delivered so later permission checks
        // agree with it; the preview then starts at the same 4.5 zoom.
        MagnifierHost.grantCamera();
        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(shown(activity) instanceof MagnifierFragment);
        assertEquals(4.5f, zoom(MagnifierHost.backCamera(activity)), 0.01f);
    }

    @Test
    public void refusingThePermissionClosesTheMagnifier() {
        MagnifierActivity activity = Launcher.openFromGrid(Launcher.MAGNIFIER);
        // A denial alone must finish the activity.
        answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    /**
     * Idles first so pending fragment transactions run, then reads the primary navigation fragment
     * from the child manager of the fragment in fragment_container.
     */
    private static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static float zoom(Camera camera) {
        return camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
    }

    /**
     * Each press sends a key-down straight to the slider's onKeyDown, so no focus is needed; no
     * key-up is sent.
     */
    private static void key(SeekBar slider, int keyCode, int times) {
        for (int i = 0; i < times; i++) slider.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void click(FragmentActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) activity.findViewById(id).performClick();
    }

    /**
     * Answers with a single result, matching the single permission the tests check, then idles so
     * the resulting fragment change or finish has run.
     */
    private static void answer(FragmentActivity activity, ShadowActivity.PermissionsRequest request, int result) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(FragmentActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** A finger from the thumb to the fraction of the slider's track. */
    private static void drag(SeekBar slider, float to) {
        // The track is the width between paddings, and the thumb for progress p of max sits at
        // paddingLeft + track × p / max; progress 50 of 100 puts the finger at mid-track, and to =
        // 0.75 moves it to three quarters.
        int track = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float from = slider.getPaddingLeft() + track * (float) slider.getProgress() / slider.getMax();
        float y = slider.getHeight() / 2f;
        // Down, move and up share one down time and are 50 ms apart; the idle afterwards lets work
        // queued by the change run.
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE,
                slider.getPaddingLeft() + track * to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP,
                slider.getPaddingLeft() + track * to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSlowPinchOnThePreviewAddsUpToZoomSteps() {
        // Built directly with no attributes and no layout; only its touch handling is exercised.
        MagnifierPreview preview = new MagnifierPreview(RuntimeEnvironment.getApplication(), null);
        List<Integer> steps = new ArrayList<>();
        // Only moves are recorded; the start, stop and up callbacks do nothing.
        preview.setMagnifierPreviewListener(new MagnifierPreview.MagnifierPreviewListener() {
            public void startPreView() {
            }

            public void stopPreView() {
            }

            public void onToucMove(int position) {
                steps.add(position);
            }

            public void onTouchup() {
            }
        });
        // Two fingers 100 px apart spread 3 px a move: 12 px in all make two 5 px steps.
        preview.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        // Moves at 103, 106, 109 and 112 px apart.
        for (int apart = 103; apart <= 112; apart += 3) {
            preview.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, apart));
        }
        // One value per move: 3 px gathered gives 0; 6 px gives 1, leaving 1; 4 px gives 0; 7 px
        // gives 1.
        assertEquals(List.of(0, 1, 0, 1), steps);
    }

    /**
     * Two finger pointers lie on the line y = 300 at x = 200 and 200 + apart, so their distance is
     * exactly apart.
     */
    private static MotionEvent pinch(int action, int apart) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 200 + i * apart;
            at[i].y = 300;
        }
        long t = SystemClock.uptimeMillis();
        // The pointer-array obtain takes precision 1 and zero meta state, button state, device,
        // edge flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
