/*
 * Runs BaseFilter.process for creation and size tracking, then asks the subclass for a texture
 * built from the draw info, wrapping both in trace sections. The input texture is used only for
 * size tracking here, never for the content.
 */
package renderfilter.effect;

import android.graphics.Matrix;
import android.os.Trace;

import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;

import graphics.Texture;

/**
 * A filter that produces its content from the current draw instead of from an input texture.
 *
 * @hide
 */
public abstract class ContentMaker extends BaseFilter {

    /**
     * Static, so every instance returns the same object; a new Matrix is identity until someone
     * changes it through getMatrix.
     */
    private static final Matrix matrix = new Matrix();

    @Override
    public Texture process(Texture inputTexture, DrawGlInfo drawInfo) {
        Trace.beginSection(getTraceName());
        super.process(inputTexture, drawInfo);
        Trace.beginSection("makeContent");
        Texture texture = makeContent(drawInfo);
        Trace.endSection();
        Trace.endSection();
        return texture;
    }

    public Matrix getMatrix() {
        return matrix;
    }


    @RenderThread
    protected abstract Texture makeContent(DrawGlInfo drawGlInfo);


}
