/*
 * Handles tap gestures for the photo view through its PhotoViewAttacher. A double tap animates the
 * zoom toward the tapped point, to the maximum scale if below it and otherwise back to the
 * minimum. A single tap notifies the attacher's photo and view tap hooks. Every handler returns
 * false when no attacher is set.
 */
package com.meizu.flyme.toolbox.bizcore.mirror.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap toggles between maximum and minimum scale; single tap notifies the attacher.
 */
@SuppressWarnings("UnusedParameters")
public class GestureListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher attacher;

    public GestureListener(PhotoViewAttacher attacher) {
        setAttacher(attacher);
    }

    private void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (null == attacher) {
            return false;
        }
        boolean result = true;
        try {
            float scale = (float)attacher.getScale();
            float x = event.getX();
            float y = event.getY();

            // The medium scale is not used, so a double tap only jumps between the minimum and
            // maximum scales.
            if (scale < attacher.getMaximumScale()) {
                attacher.zoomToPoint(attacher.getMaximumScale(), x, y, true);
            }
            else {
                attacher.zoomToPoint(attacher.getMinimumScale(), x, y, true);
            }
        }
        catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return result;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (null == attacher) {
            return false;
        }
        // The photo tap is sent only while the attacher still has an image view; the view tap is
        // sent in either case.
        if (null != attacher.getImageView()) {
            attacher.notifyPhotoTap();
        }
        attacher.notifyViewTap();
        // Returning false leaves the single tap unconsumed.
        return false;
    }
}
