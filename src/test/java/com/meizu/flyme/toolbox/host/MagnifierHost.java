package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.RuntimeEnvironment;

/** The magnifier's host: the camera permission and the back camera (with a flash unit). */
public final class MagnifierHost {
    private MagnifierHost() {
    }

    /** Grants the camera permission, as the user does in the system's permission dialog. */
    public static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The back camera that CameraX hands out, to read its zoom and torch; binds no use case. */
    public static Camera backCamera(LifecycleOwner owner) {
        try {
            return ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
                    .bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
