package renderfilter.effect;

import android.os.Trace;

import com.alnovia.renderfilter.functor.DrawGlInfo;

import graphics.Texture;

/**
 * SingleInputFilter
 *
 * @hide
 */
public abstract class SingleInputFilter extends BaseFilter {


    /**
     * super.process runs first so onCreate and the size callbacks finish before filter sees the
     * input.
     */
    @Override
    public Texture process(Texture inputTexture, DrawGlInfo drawInfo) {
        Trace.beginSection(getTraceName());
        super.process(inputTexture, drawInfo);
        Trace.beginSection("filterInput");
        // A null input is passed through unchanged. BaseFilter then skips only the input-size
        // check.
        Texture texture = filter(inputTexture);
        Trace.endSection();
        Trace.endSection();
        return texture;
    }

    /**
     * Return the final filtered texture, this returned texture should remain unchanged until the next time
     * filter is called.
     */
    protected abstract Texture filter(Texture inputTexture);

}
