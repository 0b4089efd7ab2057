// Stand-in for CameraX: there is no camera device here. Captured stand-in frames are made upright,
// so their rotation is 0.
package androidx.camera.core;

/** Metadata of a captured image. */
public interface ImageInfo {
    /** Clockwise degrees that turn the image upright for the target rotation. */
    int getRotationDegrees();
}
