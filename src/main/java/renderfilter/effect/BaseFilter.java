package renderfilter.effect;

import android.os.Trace;

import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;

import lifecycle.Disposable;
import graphics.Texture;

/**
 * BaseFilter contains common implements like creation, resizing, etc.
 *
 * Subclasses should implement onCreate for creation, onRelease for destroying, onClipSizeChanged for resources
 * that depends on {@link DrawGlInfo#getClipWidth()} and {@link DrawGlInfo#getClipHeight()}, onInputSizeChanged
 * for resources that depends on the input texture size
 *
 * {@link #process(Texture, DrawGlInfo)} must be invoke first to scan the sizes and recreate resources.
 *
 * @hide
 */
public abstract class BaseFilter implements Disposable {

    /**
     * Cleared by dispose so the next process runs onCreate again.
     */
    private boolean initialized = false;

    /**
     * -1 ensures the first process always reports a size change.
     */
    protected int clipWidth = -1;
    protected int clipHeight = -1;
    protected int inputWidth = -1;
    protected int inputHeight = -1;

    /**
     * Apply filter operation, if no new texture created, return null, otherwise return the new texture.
     */
    @RenderThread
    public Texture process(Texture inputTexture, DrawGlInfo drawInfo) {
        boolean drawSizeChanged = clipWidth != drawInfo.getClipWidth() || clipHeight != drawInfo.getClipHeight();
        if (drawSizeChanged) {
            clipWidth = drawInfo.getClipWidth();
            clipHeight = drawInfo.getClipHeight();
        }

        boolean inputSizeChanged = false;
        // With a null input the stored input size is kept and onInputSizeChanged is not called.
        if (inputTexture != null) {
            inputSizeChanged = inputWidth != inputTexture.getWidth() ||
                               inputHeight != inputTexture.getHeight();
            if (inputSizeChanged) {
                inputWidth = inputTexture.getWidth();
                inputHeight = inputTexture.getHeight();
            }
        }

        // onCreate runs before the size callbacks so they can rely on created resources. The size
        // fields are already updated when the callbacks run.
        if (!initialized) {
            initialized = true;

            Trace.beginSection("onCreate");
            onCreate();
            Trace.endSection();
        }

        if (drawSizeChanged) {
            Trace.beginSection("onDrawSizeChanged");
            onClipSizeChanged(clipWidth, clipHeight);
            Trace.endSection();
        }

        if (inputSizeChanged) {
            Trace.beginSection("onInputSizeChanged");
            onInputSizeChanged(inputWidth, inputHeight);
            Trace.endSection();
        }

        // Always null here. Subclasses return their own result.
        return null;
    }

    /**
     * Release specific resources.
     */
    @Override
    public final void dispose() {
        // Resets all state after releasing, so the filter can be reused and the next process
        // recreates everything.
        onRelease();

        initialized = false;
        clipWidth = -1;
        clipHeight = -1;

        inputWidth = -1;
        inputHeight = -1;
    }

    /**
     * Create compute resources includes Shader, VBO, FBO, static texture.
     *
     * Filter will be active after onCreate is called.
     */
    protected abstract void onCreate();

    /**
     * Release resources including Shader, VBO, FBO, static texture, etc.
     */
    protected abstract void onRelease();

    protected abstract String getTraceName();

    /**
     * Resources that depends on {@link DrawGlInfo#getClipWidth()} and {@link DrawGlInfo#getClipHeight()}
     * should be recreated or adjusted.
     */
    protected void onClipSizeChanged(int newClipWidth, int newClipHeight) {
    }

    /**
     * Resources that depends on the input texture size should be recreated or adjusted.
     */
    protected void onInputSizeChanged(int newInputWidth, int newInputHeight) {
    }

}
