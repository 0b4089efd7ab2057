// Stand-in for CameraX: there is no camera device here. ImageCapture's images are JPEG encodings
// of the stand-in camera's plain frame, held in plane 0.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A captured image; close it when done. */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    /** For a captured JPEG, plane 0 holds the whole compressed image. */
    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    /** One plane of image data. */
    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
