/*
 * A TextureView that reports its surface lifecycle and two-finger pinches to a
 * MagnifierPreviewListener. The surface callbacks store or clear the SurfaceTexture and call
 * startPreView or stopPreView. Touch handling keeps a baseline finger distance in
 * lastFingerDistance. A second finger going down sets the baseline, each later move reports the
 * change in 5 px steps, and lifting the last finger calls onTouchup.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

public class MagnifierPreview extends TextureView implements TextureView.SurfaceTextureListener {

    private MagnifierPreviewListener listener = null;
    private SurfaceTexture surface = null;
    /**
     * Distance in px between the first two pointers, used as the baseline for the next move.
     */
    private double lastFingerDistance;
    private boolean surfaceDestroyed = false;

    public MagnifierPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int fingerNum = event.getPointerCount();
        double fingerDistance;
        double fingerXSpace, fingerYSpace;
        // The baseline is set only when the pointer count reaches exactly two. A third finger does
        // not reset it, and moves keep measuring pointers 0 and 1.
        if ((event.getAction() & 0xFF) == MotionEvent.ACTION_POINTER_DOWN && 2 == fingerNum) {
            // Coordinates are truncated to whole pixels before the distance is taken.
            fingerXSpace = Math.abs((int) event.getX(0) - (int) event.getX(1));
            fingerYSpace = Math.abs((int) event.getY(0) - (int) event.getY(1));
            lastFingerDistance = Math.sqrt(fingerXSpace * fingerXSpace + fingerYSpace * fingerYSpace);
        } else if ((event.getAction() & 0xFF) == MotionEvent.ACTION_MOVE && 2 <= fingerNum) {
            fingerXSpace = Math.abs((int) event.getX(0) - (int) event.getX(1));
            fingerYSpace = Math.abs((int) event.getY(0) - (int) event.getY(1));
            fingerDistance = Math.sqrt(fingerXSpace * fingerXSpace + fingerYSpace * fingerYSpace);
            if (null != listener) {
                // The change in distance is divided by 5 and truncated toward zero. Spreading 23
                // px gives 4, while a 4 px change gives 0.
                listener.onToucMove((int) (fingerDistance - lastFingerDistance) / 5);
            }
            // The baseline moves on only by the whole 5 px steps, so the rest of a slow pinch
            // adds up: 23 px moves it 20 px, and a 4 px change leaves it where it is.
            lastFingerDistance += (int) (fingerDistance - lastFingerDistance) / 5 * 5;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (null != listener) {
                listener.onTouchup();
            }
            // Only ACTION_UP returns false. ACTION_DOWN and every other event fall through to
            // true, so the gesture's later events keep reaching this view.
            return false;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        // Start only reaches a listener present at this moment, and surfaceDestroyed is cleared
        // only in that case.
        if (null != listener) {
            listener.startPreView();
            surfaceDestroyed = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The texture is cleared before the listener is told to stop, so getSurface returns null
        // from then on. Returning true lets the TextureView release the texture.
        this.surface = null;
        if (null != listener) {
            listener.stopPreView();
        }
        surfaceDestroyed = true;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface MagnifierPreviewListener {
        void startPreView();
        void stopPreView();
        /**
         * Receives the number of whole 5 px steps the pinch changed by, positive when the fingers
         * spread.
         */
        void onToucMove(int position);
        void onTouchup();
    }

    public void setMagnifierPreviewListener(MagnifierPreviewListener listener) {
        this.listener = listener;
    }

    public SurfaceTexture getSurface() {
        return surface;
    }
}
