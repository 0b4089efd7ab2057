// Stand-in for the vendor common library's seek bar (its name is the shrunk one the app uses; the
// library is not served by any registry): the platform SeekBar.
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class g extends SeekBar {
    public g(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
