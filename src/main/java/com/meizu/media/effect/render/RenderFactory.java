/*
 * Holds a lazily created single instance that turns a RenderFactory$RenderType into a ready
 * BaseRender. It builds the full class name from the type, creates the object and calls initRender
 * with the type, the context and the drawable resource.
 */
package com.meizu.media.effect.render;

import android.content.Context;

import com.fotonation.vfb.b;

public class RenderFactory {

    private static RenderFactory sInstance = null;

    private RenderFactory() {}

    public static RenderFactory getInstance(){
        if (sInstance == null){
            sInstance = new RenderFactory();
        }
        return sInstance;
    }

    /**
     * Clearing the instance makes the next getInstance call create a fresh one.
     */
    public static void release(){
        if (sInstance != null){
            sInstance.freeAllResources();
            sInstance = null;
        }
    }

    protected synchronized void freeAllResources(){
    }
 
    public synchronized BaseRender getRender(Context context, RenderFactory$RenderType renderType){
        BaseRender render = null;

        // Any exception during creation or initRender is printed and swallowed, so callers get
        // null and must check for it.
        try {
            // Instantiates the render class by its simple name
            render = (BaseRender)b.a("com.meizu.media.effect.render." + renderType.getRender());
            if(render != null) {
              render.initRender(renderType, context, renderType.getResource());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return render;
    }

}
