package com.meizu.flyme.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.RuntimeEnvironment;

/** The mirror's host: the user grants the permissions its permission step asks for. */
public final class MirrorHost {
    private MirrorHost() {
    }

    /** Camera for the preview, photos and videos for saving the shots. */
    public static void grantCameraAndMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }
}
