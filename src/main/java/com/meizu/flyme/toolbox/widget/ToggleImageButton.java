/*
 * Image button that keeps its own checked flag, flips it on each click and shows one of two
 * drawables as the background for the current flag. The drawables and the starting flag come from
 * styled attributes only when an AttributeSet is given. setChecked notifies the listener and then
 * updates the background; setCheckedWithoutNoticeListener only updates the background.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.q;
import android.util.AttributeSet;
import android.view.View;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.res.Styleable;

public class ToggleImageButton extends q implements View.OnClickListener {

	public interface CheckedChangeListener {
		void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
	}

	private Drawable checkedDrawable;
	private Drawable uncheckedDrawable;

	private boolean checked = false;

	private CheckedChangeListener checkedChangeListener;

	/**
	 * This constructor loads no attributes, so both drawables stay null and updateBackground
	 * clears the background.
	 */
	public ToggleImageButton(Context context) {
		super(context);
		initView();
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
		initView();
	}

	public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs);
		initView();
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		// Indices 0, 1 and 2 follow the entry order in Styleable.ToggleImageButton: checked flag,
		// checked drawable, unchecked drawable.
		TypedArray array = context.obtainStyledAttributes(attrs, Styleable.ToggleImageButton);
		try {
			int checkedId = array.getResourceId(1, R.drawable.jk);
			int uncheckedId = array.getResourceId(2, R.drawable.jj);
			checkedDrawable = context.getResources().getDrawable(checkedId);
			uncheckedDrawable = context.getResources().getDrawable(uncheckedId);
			checked = array.getBoolean(0, false);
		} finally {
			array.recycle();
		}
	}

	private void initView() {
		updateBackground();
		// The button is its own click listener; another call to setOnClickListener replaces it,
		// and clicks then stop toggling.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!checked) {
			setChecked(true);
		}else{
			setChecked(false);
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// Setting the current value again is a no-op: no listener call and no redraw.
		if (checked == this.checked) {
			return;
		}

		this.checked = checked;

		if (checkedChangeListener != null) {
			// The listener sees the new value before the background changes.
			checkedChangeListener.onCheckedChanged(this, this.checked);
		}

		updateBackground();
	}

	public void setCheckedWithoutNoticeListener(boolean checked) {
		if (checked == this.checked) {
			return;
		}

		this.checked = checked;

		updateBackground();
	}

	private void updateBackground() {
		setBackground(checked ? checkedDrawable : uncheckedDrawable);
	}

	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		checkedChangeListener = listener;
	}
}
