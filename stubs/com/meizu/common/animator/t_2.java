// Stand-in for the vendor common library's press animator (its name is the shrunk one the app
// uses): while a view is pressed it shrinks to a scale and fades to an alpha, and it springs back
// on release.
package com.meizu.common.animator;

import android.view.MotionEvent;
import android.view.View;

public class t_2 {
    private static final long DURATION = 100;
    private float pressedScale = 1f;
    private float pressedAlpha = 1f;

    /** Attaches to the view; the touch still reaches the view's own click handling. */
    public void d(View view, boolean unused) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(pressedScale).scaleY(pressedScale).alpha(pressedAlpha).setDuration(DURATION);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION);
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /** Alpha while pressed. */
    public void i(float alpha) {
        pressedAlpha = alpha;
    }

    /** Scale while pressed. */
    public void j(float scale) {
        pressedScale = scale;
    }
}
