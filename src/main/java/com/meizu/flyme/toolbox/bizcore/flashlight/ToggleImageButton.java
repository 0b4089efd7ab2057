/*
 * A clickable image view that keeps a checked flag and shows one of two background drawables to
 * match it. The constructor reads both drawables and the starting flag from layout attributes,
 * then paints the background and registers the view as its own click listener. Each click flips
 * the flag through setCheckedAndNotify with isBeClicked true. setChecked reports changes to the
 * single OnCheckedChangeListener with isBeClicked false. setCheckedWithoutNoticeListener changes
 * only the flag and the background.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.styleable.StyleableIds;

import com.meizu.flyme.toolbox.R;

/**
 * 继承自 {@link AppCompatImageView}，可通过点击在两种背景图片之间切换选中状态的控件 <br/>
 */
public class ToggleImageButton extends AppCompatImageView implements View.OnClickListener {

    /**
     * 用于监听改变状态(是否被选中)的行为 <br/>
     */
    public interface OnCheckedChangeListener {
        /**
         * 改变了选中状态的回调 <br/>
         *
         * @param buttonView 产生改变行为的 {@link ToggleImageButton} 对象
         * @param isChecked {@literal true}表示已经被点击选中
         * @param isBeClicked {@literal true}表示是因点击等操作被切换选中状态(而非其他方式切换)
         */
        void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked, boolean isBeClicked);
    }

    /**
     * Starts false but is replaced in readAttributes by the layout value, which itself defaults to
     * false.
     */
    private boolean checked = false;
    private Drawable checkedDrawable, uncheckedDrawable;
    private OnCheckedChangeListener onCheckedChangeListener;

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Attributes must be read first, so that updateBackground in initialize has the drawables
        // and the starting flag to paint with.
        initialize();
    }

    // 根据选中状态刷新背景
    private void updateBackground() {
        setBackground(checked ? checkedDrawable : uncheckedDrawable);
    }

    // 控件初始化
    private void initialize() {

        updateBackground();
        setOnClickListener(this);
    }

    // 读取布局配置文件中的属性
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attrsArr = context.obtainStyledAttributes(attrs, StyleableIds.toggleImageButton);

        try {
            // 索引 1、2 为选中/未选中时的背景图片，索引 0 为默认选中状态
            int checkedId = attrsArr.getResourceId(R.styleable.ToggleImageButton_toggleCheckedDrawable, R.drawable.concert_on);
            int uncheckedId = attrsArr.getResourceId(R.styleable.ToggleImageButton_toggleUncheckedDrawable, R.drawable.concert_normal);

            checkedDrawable = context.getResources().getDrawable(checkedId);
            uncheckedDrawable = context.getResources().getDrawable(uncheckedId);

            checked = attrsArr.getBoolean(R.styleable.ToggleImageButton_toggleChecked, false);

        } finally {
            // Recycled in finally, so the typed array is released even if a drawable lookup
            // throws.
            attrsArr.recycle();
        }

    }

    // 切换状态，通知监听器并刷新
    public void setCheckedAndNotify(boolean checked, boolean isBeClicked) {
        // An unchanged state returns here, so the listener is not called and the background is not
        // reset.
        if (checked == this.checked) {
            return;
        }

        this.checked = checked;

        if (null != onCheckedChangeListener) {
            // The listener runs before updateBackground, so inside the callback the flag is
            // already new but the old background is still shown.
            onCheckedChangeListener.onCheckedChanged(this, checked, isBeClicked);
        }

        updateBackground();
    }

    // 点击切换状态
    @Override
    public void onClick(View v) {

        if (!checked) {
            setCheckedAndNotify(true, true);
        } else {
            setCheckedAndNotify(false, true);
        }
    }

    // 手动切换，会触发监听回调(isBeClicked 为 false)
    public void setChecked(boolean checked){
        setCheckedAndNotify(checked, false);
    }

    // 手动同步切换，不触发监听回调
    public void setCheckedWithoutNoticeListener(boolean checked) {
        // Same no-change guard as setCheckedAndNotify, but with no listener call.
        if (checked == this.checked) {
            return;
        }

        this.checked = checked;

        updateBackground();
    }

    /**
     * 设置 {@link OnCheckedChangeListener} 监听器 <br/>
     *
     * @param onCheckedChangeListener 监听器对象
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

}
