/*
 * Robolectric tests of the mirror activity, whose navigation graph runs from a permission step to
 * the camera destination and on to a JPEG viewer. The main test grants camera and media, checks
 * the front preview, maps the brightness bar onto window brightness, takes a photo, then zooms,
 * shares and deletes it in the viewer. Capture and deletion finish off the main thread, so waitFor
 * polls while idling the looper. Another test denies and then grants the permission request, and
 * the last checks which of 4:3 and 16:9 the companion picks for given sizes.
 */
package com.meizu.flyme.toolbox.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.camera.core.AspectRatio;
import androidx.camera.view.PreviewView;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.bizcore.mirror.MirrorNewActivity;
import com.meizu.flyme.toolbox.bizcore.mirror.MirrorXFragment;
import com.meizu.flyme.toolbox.bizcore.mirror.photoview.PhotoView;
import com.meizu.flyme.toolbox.host.Launcher;
import com.meizu.flyme.toolbox.host.MirrorHost;

import flyme.support.v7.app.ShowAtBottomAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    @Test
    public void mirrorShowsThePreviewTakesAPhotoAndTheViewerZoomsSharesAndDeletesIt() {
        MirrorHost.grantCameraAndMedia();
        MirrorNewActivity mirror = Launcher.openFromGrid(Launcher.MIRROR);
        NavController nav = Navigation.findNavController(mirror, R.id.fragment_container);
        // Idles so the start destination's fragments have run before the destination is read.
        idle();
        assertEquals(R.id.camera_x, nav.getCurrentDestination().getId());
        PreviewView preview = mirror.findViewById(R.id.view_finder);
        assertNotNull("the front camera's frame fills the preview", preview.getBitmap());

        SeekBar brightness = mirror.findViewById(R.id.mirror_brightness_sb);
        // Progress 30 sets the window's screenBrightness to 0.3, one hundredth per step.
        brightness.setProgress(30);
        assertEquals(0.3f, mirror.getWindow().getAttributes().screenBrightness, 0.001f);

        mirror.findViewById(R.id.iv_take_pic).performClick();
        // The shutter moves to jpeg_viewer, whose back stack entry carries the saved photo's path
        // in its file_path argument.
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.jpeg_viewer);
        File photo = new File(nav.getCurrentBackStackEntry().getArguments().getString("file_path"));
        assertTrue(photo.getName().endsWith(".jpg"));
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
        PhotoView viewer = mirror.findViewById(R.id.iv_preview_picture);
        // The viewer gets its drawable later, so the test waits before tapping.
        waitFor(() -> viewer.getDrawable() != null);

        doubleTap(viewer);
        // A double tap from the starting scale goes straight to the maximum.
        assertEquals(viewer.getMaximumScale(), viewer.getScale(), 0.01);

        menuButton(mirror, R.id.action_share).performClick();
        // Sharing starts a chooser; its wrapped intent carries the photo as EXTRA_STREAM, a
        // content URI under the app's file provider authority rather than a file path.
        Intent chooser = shadowOf(mirror).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.meizu.flyme.toolbox.fileprovider", shared.getAuthority());

        menuButton(mirror, R.id.action_delete).performClick();
        // Delete opens a bottom alert dialog; idling lets its list lay out so child 0 exists, and
        // item 0 confirms the deletion.
        ListView choices = ((ShowAtBottomAlertDialog) ShadowDialog.getLatestDialog()).getListView();
        idle();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // Success is the file gone and the graph back at camera_x.
        waitFor(() -> !photo.exists() && nav.getCurrentDestination().getId() == R.id.camera_x);
    }

    @Test
    public void withoutTheCameraPermissionThePermissionStepAsksFirstAndADenialCloses() {
        MirrorNewActivity denied = Launcher.openFromGrid(Launcher.MIRROR);
        // Without a grant, the graph starts at the permissions destination.
        assertEquals(R.id.permissions, Navigation.findNavController(denied, R.id.fragment_container)
                .getCurrentDestination().getId());
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Three results answer the request, one per requested permission, and all denied finishes
        // the activity.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        MirrorNewActivity granted = Launcher.openFromGrid(Launcher.MIRROR);
        request = shadowOf(granted).getLastRequestedPermission();
        // Host grants are set before the granted results arrive so later checks agree with them;
        // the activity stays open and reaches camera_x.
        MirrorHost.grantCameraAndMedia();
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(granted.isFinishing());
        assertEquals(R.id.camera_x, Navigation.findNavController(granted, R.id.fragment_container)
                .getCurrentDestination().getId());
    }

    @Test
    public void theCaptureRatioIsTheNearestOf4To3And16To9InEitherOrientation() {
        // Taking long side over short: 2400/1080 ≈ 2.22 is nearer 16/9 ≈ 1.78 than 4/3 ≈ 1.33 in
        // either argument order, 2048/1536 is exactly 4/3, and 1500/1200 = 1.25 is nearer 4/3.
        assertEquals(AspectRatio.RATIO_16_9, MirrorXFragment.Companion.getAspectRatioIndex(1080, 2400));
        assertEquals(AspectRatio.RATIO_16_9, MirrorXFragment.Companion.getAspectRatioIndex(2400, 1080));
        assertEquals(AspectRatio.RATIO_4_3, MirrorXFragment.Companion.getAspectRatioIndex(1536, 2048));
        assertEquals(AspectRatio.RATIO_4_3, MirrorXFragment.Companion.getAspectRatioIndex(1200, 1500));
    }

    /**
     * Takes the bottom bar's last child as the action menu and returns the item view whose menu
     * item has the given id, failing the test if none matches.
     */
    private static View menuButton(MirrorNewActivity mirror, int itemId) {
        ViewGroup bar = mirror.findViewById(R.id.bottom_bar);
        ViewGroup menu = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        for (int i = 0; i < menu.getChildCount(); i++) {
            ActionMenuItemView button = (ActionMenuItemView) menu.getChildAt(i);
            if (button.getItemData().getItemId() == itemId) {
                return button;
            }
        }
        throw new AssertionError("no menu button " + itemId);
    }

    /** Down and up twice, 100 ms apart, at the view's centre; then the zoom animation runs. */
    private static void doubleTap(View view) {
        // Both taps land at the centre; the second down is 100 ms after the first up, within the
        // platform's default 300 ms double-tap timeout.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the paused looper clock a full second so the scale is read after the animation
        // ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The capture and the deletion run on background threads and come back to the main thread. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, since the looper's clock moves only when idled; the
        // wait gives up after ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs main-thread work posted back from background threads, then sleeps
            // briefly to give those threads time.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the test fails instead of looping on.
                throw new IllegalStateException(e);
            }
        }
    }
}
