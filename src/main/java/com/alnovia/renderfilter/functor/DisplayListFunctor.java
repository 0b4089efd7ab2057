/*
 * Functor variant that draws by calling callDrawGLFunction2(long) on
 * android.view.DisplayListCanvas, looked up by reflection, with the native functor pointer;
 * FunctorFactory picks it below API 29.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;

import java.lang.reflect.Method;

import util.ReflectionUtils;

public class DisplayListFunctor extends FunctorImpl {

    public DisplayListFunctor(RenderCallback callback) {
        super(callback);
    }

    @Override
    protected Method createCallDrawMethod() throws Exception {
        return ReflectionUtils.forName("android.view.DisplayListCanvas")
                .getMethod("callDrawGLFunction2", long.class)
                .method();
    }

    @Override
    protected void invokeCallDrawMethod(Method callDrawMethod, Canvas canvas) throws Exception {
        callDrawMethod.invoke(canvas, nativePtr);
    }
}
