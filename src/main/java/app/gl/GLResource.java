/*
 * Base class for objects that own GL handles: subclasses implement release, recycle forwards to
 * it, and finalization calls it with immediate set to false.
 */
package app.gl;

import android.util.Log;

public abstract class GLResource {
    public GLResource() {
        if (RenderConfig.DEBUG) {
            Log.e("glrenderer", "Create Resource:" + this);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release(80, false);
        } finally {
            super.finalize();
        }
    }

    public abstract void release(int pendingFree, boolean immediate);
    public void recycle(boolean immediate) {
        release(80, immediate);
    }
}
