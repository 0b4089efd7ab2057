/*
 * Plain data holder handed to RenderCallback.onDraw. It gives the clip rectangle, the target width
 * and height, whether drawing goes to a layer, and a 4x4 transform.
 */
package com.alnovia.renderfilter.functor;

import android.opengl.Matrix;

import androidx.annotation.Keep;

import java.util.Arrays;

/**
 * Carries the draw parameters passed to RenderCallback.onDraw from the render thread.
 */
@Keep
public class DrawGlInfo {
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public int width;
    public int height;
    public boolean isLayer;
    public float[] transform;

    public DrawGlInfo() {
        // The transform is 16 floats in the column-major order that android.opengl.Matrix uses,
        // and it starts as the identity, so an unset transform changes nothing.
        transform = new float[16];
        Matrix.setIdentityM(transform, 0);
    }

    /**
     * Clip sizes are derived, not stored: clipTop 10 and clipBottom 50 give a height of 40, and
     * swapped edges give a negative value.
     */
    public int getClipHeight() {
        return clipBottom - clipTop;
    }

    public int getClipWidth() {
        return clipRight - clipLeft;
    }

    @Override
    public String toString() {
        return "DrawGlInfo{" +
                "clipLeft=" + clipLeft +
                ", clipTop=" + clipTop +
                ", clipRight=" + clipRight +
                ", clipBottom=" + clipBottom +
                ", width=" + width +
                ", height=" + height +
                ", isLayer=" + isLayer +
                ", transform=" + Arrays.toString(transform) +
                '}';
    }
}
