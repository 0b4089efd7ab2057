package com.meizu.media.effects.camera;

/**
 * Receives the JPEG bytes of a picture taken by {@link CameraDevice#takePicture}.
 */
public interface TakePictureCallback {
    void onTakePictureCallback(byte[] data);
}
