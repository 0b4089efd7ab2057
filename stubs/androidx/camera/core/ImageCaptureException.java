// Stand-in for CameraX: there is no camera device here. Raised when a stand-in capture cannot be
// made (not bound, or the frame could not be encoded).
package androidx.camera.core;

/** Why a capture failed; the code is one of the ImageCapture.ERROR_ values. */
public class ImageCaptureException extends Exception {
    private final int mImageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        mImageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return mImageCaptureError;
    }
}
