/*
 * Hooks that native rendering drives through Functor on the render thread: sync, draw with a
 * DrawGlInfo, invoke with a release flag, and context teardown.
 */
package com.alnovia.renderfilter.functor;

import com.alnovia.renderfilter.annotation.RenderThread;

@RenderThread
public interface RenderCallback {

    /**
     * Render同步回调
     */
    void onSync();

    /**
     * Render绘制回调
     */
    void onDraw(DrawGlInfo drawGlInfo);

    /**
     * Render销毁回调
     */
    void onContextDestroyed();

    /**
     * Render invoke回调
     */
    void onInvoke(boolean onRelease);
}
