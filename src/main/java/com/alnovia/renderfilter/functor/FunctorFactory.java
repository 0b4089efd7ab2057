/*
 * Picks the Functor subclass by the running SDK level: API 31 and up get FunctorApi31Impl, API 29
 * to 30 get RecordingCanvasFunctor, and older levels get DisplayListFunctor. Each constructor
 * throws if native creation fails.
 */
package com.alnovia.renderfilter.functor;

import android.os.Build;

public class FunctorFactory {
    /**
     * 创建Functor, 被多个线程访问
     * @param callback 渲染功能回调, 被Render线程访问
     */
    public static Functor create(RenderCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new FunctorApi31Impl(callback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new RecordingCanvasFunctor(callback);
        } else {
            return new DisplayListFunctor(callback);
        }
    }
}
