package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The GifImageView that layouts of the dice and the compass declare. It adds nothing to
 * GifImageView: setImageResource and setImageDrawable are the library's.
 */
public class FixGifImageView extends GifImageView {
    public FixGifImageView(Context context) {
        super(context);
    }

    public FixGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
