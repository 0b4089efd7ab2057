// Stand-in for the Flyme common library's SwitchPreference: the platform switch row, plus f(night),
// which switches the row's title to the night-mode colour.
package com.meizu.common.preference;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SwitchPreference extends android.preference.SwitchPreference {
    private boolean night;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void f(boolean night) {
        if (this.night != night) {
            this.night = night;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null && night) {
            title.setTextColor(Color.WHITE);
        }
    }
}
