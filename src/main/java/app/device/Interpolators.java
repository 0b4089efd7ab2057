/*
 * Holds two shared cubic Bezier easing curves from (0,0) to (1,1) that differ only in the x of the
 * second control point.
 */
package app.device;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class Interpolators {

    public static final Interpolator standardInterpolator = PathInterpolatorCompat.create(0.0f, 0.33f, 0.40f, 1.0f);
    public static final Interpolator emphasizedInterpolator = PathInterpolatorCompat.create(0.0f, 0.33f, 0.67f, 1.0f);
}
