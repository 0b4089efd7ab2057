// Stand-in for CameraX: there is no camera device here. A capture encodes the stand-in camera's
// plain frame as a real JPEG (Bitmap.compress) and hands it to the caller's callback on the
// caller's executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.view.Surface;

import androidx.camera.core.impl.StandInCamera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/** Use case that takes still pictures. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_AUTO = 0;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_INVALID_CAMERA = 4;

    /** Long edge of a captured frame, in pixels. */
    private static final int FRAME_LONG_EDGE = 1280;

    private final int mCaptureMode;
    private final int mAspectRatio;
    private final int mTargetRotation;

    ImageCapture(int captureMode, int aspectRatio, int targetRotation) {
        mCaptureMode = captureMode;
        mAspectRatio = aspectRatio;
        mTargetRotation = targetRotation;
    }

    /**
     * Captures the current frame into memory. The callback runs on executor, and the JPEG is
     * encoded there too. Not bound to a camera: onError with ERROR_INVALID_CAMERA.
     */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        if (getCamera() == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ERROR_INVALID_CAMERA, "Not bound to a valid Camera [" + this + "]", null)));
            return;
        }
        int shortEdge = mAspectRatio == AspectRatio.RATIO_16_9
                ? FRAME_LONG_EDGE * 9 / 16 : FRAME_LONG_EDGE * 3 / 4;
        // Rotations 0 and 180 hold the device in its natural (portrait) orientation.
        boolean portrait = mTargetRotation == Surface.ROTATION_0
                || mTargetRotation == Surface.ROTATION_180;
        int width = portrait ? shortEdge : FRAME_LONG_EDGE;
        int height = portrait ? FRAME_LONG_EDGE : shortEdge;
        int quality = mCaptureMode == CAPTURE_MODE_MINIMIZE_LATENCY ? 95 : 100;
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(StandInCamera.FRAME_COLOR);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            boolean encoded = frame.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            frame.recycle();
            if (!encoded) {
                callback.onError(new ImageCaptureException(
                        ERROR_CAPTURE_FAILED, "Could not encode the frame as JPEG", null));
                return;
            }
            callback.onCaptureSuccess(new JpegImage(ByteBuffer.wrap(jpeg.toByteArray())));
        });
    }

    /** Receives an in-memory capture. The default onCaptureSuccess closes the image. */
    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        private int mCaptureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int mAspectRatio = AspectRatio.RATIO_4_3;
        private int mTargetRotation = Surface.ROTATION_0;

        /** The stand-in camera has no flash to fire, so the mode changes nothing. */
        public Builder setFlashMode(int flashMode) {
            return this;
        }

        /** Picks the JPEG quality: 95 for minimum latency, 100 otherwise. */
        public Builder setCaptureMode(int captureMode) {
            mCaptureMode = captureMode;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            mAspectRatio = aspectRatio;
            return this;
        }

        /** A Surface.ROTATION_ value; 0 and 180 give a portrait frame, 90 and 270 a landscape one. */
        public Builder setTargetRotation(int rotation) {
            mTargetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(mCaptureMode, mAspectRatio, mTargetRotation);
        }
    }

    /** A captured JPEG: plane 0 is the compressed image, already upright. */
    private static final class JpegImage implements ImageProxy {
        private final ByteBuffer mJpeg;
        private boolean mClosed;

        JpegImage(ByteBuffer jpeg) {
            mJpeg = jpeg;
        }

        @Override
        public synchronized void close() {
            mClosed = true;
        }

        @Override
        public synchronized PlaneProxy[] getPlanes() {
            if (mClosed) {
                throw new IllegalStateException("Image is already closed");
            }
            return new PlaneProxy[] {() -> mJpeg};
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }
    }
}
