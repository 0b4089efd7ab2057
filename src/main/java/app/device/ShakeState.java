/*
 * Two process-wide mutable flags; resetFlags sets both back to false.
 */
package app.device;

public class ShakeState {
    public static boolean isShakeDetected = false;
    public static boolean isSensorActive = false;

    public static void resetFlags() {
        isShakeDetected = false;
        isSensorActive = false;
    }
}
