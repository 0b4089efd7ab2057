/*
 * Passes a Bitmap, its width and height, and the point, ksize and radius values to the
 * effects_mosaic native library, which loads when the class initializes.
 */
package com.meizu.media.effects.features;

import android.graphics.Bitmap;

public class Mosaic {
	static {
		System.loadLibrary("effects_mosaic");
	}

    protected static native void nativeProcess(
    		Bitmap bitmap, int w, int h, int pointX, int pointY, int ksize, int radius);
    
    public static void process(Bitmap bitmap, int pointX, int pointY, int ksize, int radius)
    {
    	nativeProcess(bitmap, bitmap.getWidth(), bitmap.getHeight(), pointX, pointY, ksize, radius);
    }
}
