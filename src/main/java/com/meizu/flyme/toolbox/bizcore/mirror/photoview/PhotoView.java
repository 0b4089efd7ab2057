package com.meizu.flyme.toolbox.bizcore.mirror.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that delegates zooming, panning and rotation to a {@link PhotoViewAttacher}.
 */
public class PhotoView extends AppCompatImageView implements IPhotoView {

    public interface OnEventActionListener {
        void onEventAction();
    }

    /**
     * All zoom, pan and rotation state lives in the attacher. Most public methods here only
     * forward to it.
     */
    private final PhotoViewAttacher attacher;
    /**
     * Has no initializer, so a value stored while the superclass constructor runs is not reset
     * when this class's field initializers run afterwards.
     */
    private ScaleType pendingScaleType;
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;
    private PhotoViewAttacher.OnViewTapListener viewTapListener;
    public OnEventActionListener eventActionListener;

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        // The attacher exists only after super returns. Overridden setters called from the
        // superclass constructor see it as null.
        attacher = new PhotoViewAttacher(this);

        attacher.setZoomable(true);
    }

    /**
     * Get the current {@link Matrix} used for the Photo's Display
     */
    @SuppressWarnings("unused")
    public Matrix getDisplayMatrix() {
        return attacher.getDisplayMatrix();
    }

    /**
     * Used for getting original Bounding Rect
     *
     * @return - RectF - Display Rectangle
     */
    @SuppressWarnings("unused")
    public RectF getDisplayRect() {
        return attacher.getDisplayRect();
    }

    /**
     * Get the IPhotoView implementation
     *
     * @return - IPhotoView
     */
    public IPhotoView getIPhotoViewImplementation() {
        // Returns the attacher itself, which implements IPhotoView.
        return attacher;
    }

    /**
     * Old, use @getMaximumScale() now
     */
    @Deprecated
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    public float getMaxScale() {
        return getMaximumScale();
    }

    /**
     * Returns the current maximum scale
     *
     * @return float - current maximum scale
     */
    @SuppressWarnings("unused")
    public float getMaximumScale() {
        return attacher.getMaximumScale();
    }

    /**
     * Returns the current middle(medium) scale
     *
     * @return float - current middle(medium) scale
     */
    @SuppressWarnings("unused")
    public float getMediumScale() {
        return attacher.getMediumScale();
    }

    /**
     * Old, use @getMediumScale() now
     */
    @Deprecated
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    public float getMidScale() {
        return getMediumScale();
    }

    /**
     * Old, use @getMinimumScale() now
     */
    @Deprecated
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    public float getMinScale() {
        return getMinimumScale();
    }

    /**
     * Returns the current minimum scale
     *
     * @return float - current minimum scale
     */
    @SuppressWarnings("unused")
    public float getMinimumScale() {
        return attacher.getMinimumScale();
    }

    /**
     * Returns the photo tap listener set through this view
     */
    @SuppressWarnings("unused")
    public PhotoViewAttacher.OnPhotoTapListener getOnPhotoTapListener() {
        return photoTapListener;
    }

    /**
     * Returns the view tap listener set through this view
     */
    @SuppressWarnings("unused")
    public PhotoViewAttacher.OnViewTapListener getOnViewTapListener() {
        return viewTapListener;
    }

    /**
     * Returns the current scale value
     *
     * @return the current scale value
     */
    @SuppressWarnings("unused")
    public double getScale() {
        return attacher.getScale();
    }

    @Override
    public ScaleType getScaleType() {
        // Reports the attacher's scale type, not the MATRIX type the view itself uses after
        // inflation.
        return attacher.getScaleType();
    }

    @SuppressWarnings("unused")
    public Bitmap getVisibleRectangleBitmap() {
        return attacher.getVisibleRectangleBitmap();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The attacher is released before the view finishes detaching.
        attacher.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Calls the superclass directly so the view itself draws through a matrix. The override
        // would instead hand MATRIX to the attacher.
        super.setScaleType(ScaleType.MATRIX);

        // Applies a scale type that arrived before the attacher existed, such as the layout's
        // scaleType attribute, then clears it so it is applied once.
        if (null != pendingScaleType) {
            setScaleType(pendingScaleType);
            pendingScaleType = null;
        }
    }

    /**
     * Whether to allow the ImageView's parent to intercept the touch event
     * when the photo is scroll to it's horizontal edge.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public void setAllowParentInterceptOnEdge(boolean allowParentInterceptOnEdge) {
        attacher.setAllowParentInterceptOnEdge(allowParentInterceptOnEdge);
    }

    @SuppressWarnings("unused")
    public void setOnEventActionListener(OnEventActionListener eventActionListener) {
        this.eventActionListener = eventActionListener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The null check covers the superclass constructor setting an image from the layout before
        // the attacher is assigned.
        if (null != attacher) {
            attacher.update();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Same constructor-time null case as setImageBitmap.
        if (null != attacher) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (null != attacher) {
            attacher.update();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (null != attacher) {
            attacher.update();
        }
    }

    /**
     * Old, use @setMaximumScale() now
     */
    @Deprecated
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    public void setMaxScale(float maxScale) {
        setMaximumScale(maxScale);
    }

    /**
     * Set the maximum scale
     */
    public void setMaximumScale(float maximumScale) {
        attacher.setMaximumScale(maximumScale);
    }

    /**
     * Set the medium scale
     */
    public void setMediumScale(float mediumScale) {
        attacher.setMediumScale(mediumScale);
    }

    /**
     * Old, use @setMediumScale() now
     */
    @Deprecated
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    public void setMidScale(float mediumScale) {
        setMediumScale(mediumScale);
    }

    /**
     * Old, use @setMinimumScale() now
     */
    @Deprecated
    @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
    public void setMinScale(float minScale) {
        setMinimumScale(minScale);
    }

    /**
     * Set the minimum scale
     */
    public void setMinimumScale(float minimumScale) {
        attacher.setMinimumScale(minimumScale);
    }

    /**
     * Allows you to enable/disable the double tap functionality on the ImageView
     *
     * @param onDoubleTapListener - Listener to handle Double Tap Events
     */
    @SuppressWarnings("unused")
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        attacher.setOnDoubleTapListener(onDoubleTapListener);
    }

    /**
     * Allows you to enable/disable the long click functionality on the ImageView
     *
     * @param longClickListener Listener to handle Long Click Events
     */
    @Override
    @SuppressWarnings("unused")
    public void setOnLongClickListener(OnLongClickListener longClickListener) {
        // The listener goes to the attacher, not to the view, so the view's own long-click
        // listener stays unset.
        this.attacher.setOnLongClickListener(longClickListener);
    }

    /**
     * Set OnMatrixChangeListener
     */
    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangeListener matrixChangeListener) {
        attacher.setOnMatrixChangeListener(matrixChangeListener);
    }

    /**
     * Set OnPhotoTapListener
     */
    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener) {
        photoTapListener = onPhotoTapListener;
        attacher.setOnPhotoTapListener(onPhotoTapListener);
    }

    /**
     * Set OnViewTapListener
     */
    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener onViewTapListener) {
        viewTapListener = onViewTapListener;
        attacher.setOnViewTapListener(onViewTapListener);
    }

    /**
     * Set Rotation (same as setRotationTo)
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public void setPhotoViewRotation(float rotationDegree) {
        attacher.setRotationTo(rotationDegree);
    }

    /**
     * Set Rotation
     */
    @SuppressWarnings("unused")
    public void setRotationBy(float rotationDegree) {
        attacher.setRotationBy(rotationDegree);
    }

    /**
     * Set Rotation
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public void setRotationTo(float rotationDegree) {
        attacher.setRotationTo(rotationDegree);
    }

    /**
     * Set Photo Scale
     */
    @SuppressWarnings("unused")
    public void setScale(float scale) {
        attacher.setScale(scale);
    }

    /**
     * Passes the scale type to the attacher, or keeps it until the attacher exists
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public final void setScaleType(ScaleType scaleType) {
        // The attacher is null only while the superclass constructor runs. The method is final so
        // subclasses cannot intercept that early call.
        if (null != attacher) {
            attacher.setScaleType(scaleType);
        }
        else {
            pendingScaleType = scaleType;
        }
    }

    /**
     * Set the zoom transition duration
     */
    public void setZoomTransitionDuration(int milliseconds) {
        this.attacher.setZoomTransitionDuration(milliseconds);
    }

    /**
     * Enable PinchZoom
     */
    @SuppressWarnings("unused")
    public void setZoomable(boolean zoomable) {
        attacher.setZoomable(zoomable);
    }
}
