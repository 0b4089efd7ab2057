/*
 * Functor variant, picked by FunctorFactory on API 29 and 30, that draws by passing the long
 * native pointer to callDrawGLFunction2(long) on android.graphics.RecordingCanvas, looked up by
 * reflection.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;

import java.lang.reflect.Method;

import util.ReflectionUtils;

public class RecordingCanvasFunctor extends FunctorImpl {
    public RecordingCanvasFunctor(RenderCallback callback) {
        super(callback);
    }

    @Override
    protected Method createCallDrawMethod() throws Exception {
        return ReflectionUtils.forName("android.graphics.RecordingCanvas")
                .getMethod("callDrawGLFunction2", long.class)
                .method();
    }

    @Override
    protected void invokeCallDrawMethod(Method callDrawMethod, Canvas canvas) throws Exception {
        callDrawMethod.invoke(canvas, nativePtr);
    }
}
