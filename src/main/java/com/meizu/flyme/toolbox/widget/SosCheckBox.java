/*
 * Check box that strips the checkable flag, package, class and text from its accessibility node.
 * On each hover-enter accessibility event it sets its content description to one of two string
 * resources chosen by its checked state.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.meizu.flyme.toolbox.R;

public class SosCheckBox extends AppCompatCheckBox {

	public SosCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SosCheckBox(Context context) {
		super(context);
	}

	public SosCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		// With checkable and text cleared, the content description set below is the only state a
		// service can read from this node.
		info.setCheckable(false);
		info.setPackageName(null);
		info.setClassName(null);
		info.setText(null);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// The description is refreshed only when a hover-enter event is built, so it reflects the
		// checked state at the last hover.
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
			if (this.isChecked()) {
				this.setContentDescription(getResources().getString(R.string.sos_open));
			} else {
				this.setContentDescription(getResources().getString(R.string.sos_close));
			}
		}
	}
}
