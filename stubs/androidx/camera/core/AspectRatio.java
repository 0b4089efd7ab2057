// Stand-in for CameraX: there is no camera device here. The ratio only picks the shape of the
// solid-colour frame that ImageCapture encodes.
package androidx.camera.core;

/** Aspect ratios a use case can ask for. */
public final class AspectRatio {
    public static final int RATIO_4_3 = 0;
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
