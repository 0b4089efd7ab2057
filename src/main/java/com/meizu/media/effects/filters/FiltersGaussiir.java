/*
 * Loads the effects_filters native library when the class is initialized, and passes process calls
 * unchanged to the native routine.
 */
package com.meizu.media.effects.filters;

import android.graphics.Bitmap;

public class FiltersGaussiir
{
  static
  {
    System.loadLibrary("effects_filters");
  }

  protected static native void nativeProcess(Bitmap paramBitmap, int paramInt1, int paramInt2, int paramInt3);

  public static void process(Bitmap paramBitmap, int paramInt1, int paramInt2, int paramInt3)
  {
    nativeProcess(paramBitmap, paramInt1, paramInt2, paramInt3);
  }
}
