/*
 * Centers a button's text together with its left and/or right compound icon. Setting compound
 * drawables records the total icon width and which side the icons are on. Each layout then
 * measures the text, works out the blank space on either side of the icon-and-text block, and
 * turns it into horizontal padding plus a negative compound padding.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.styleable.StyleableIds;
import com.meizu.flyme.toolbox.R;

public class IconButton extends AppCompatButton {
    Rect textBounds = new Rect();
    private IconPosition iconPosition;
    private int iconWidth;
    private int iconPadding;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Reads iconButtonPadding from the attributes, defaulting to 0, then recycles the array.
     */
    private void init(AttributeSet attrs) {
        if (textBounds == null) {
            textBounds = new Rect();
        }
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                StyleableIds.ICON_BUTTON);
        int iconPadding = typedArray.getDimensionPixelSize(R.styleable.IconButton_iconButtonPadding, 0);
        setIconPadding(iconPadding);
        typedArray.recycle();
    }

    /**
     * Example for LEFT: width 300, icon 24, iconPadding 8 and text 100 give a block of 132 and
     * iconOffset 150 - 66 = 84, so the left padding is 84 and the drawable padding is 8 - 84 =
     * -76. With icons on both sides the padding is counted twice in the block.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Paint paint = getPaint();
        String text = getText().toString();
        // 获取文本边界
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        int iconWidthPadding;
        if (iconPosition == IconPosition.LEFT_AND_RIGHT) {
            iconWidthPadding = iconWidth + iconPadding * 2 + textWidth;
        } else {
            iconWidthPadding = iconWidth + iconPadding + textWidth;
        }
        int iconOffset = (int) (getWidth() / 2.0d - iconWidthPadding / 2.0d);
        setCompoundDrawablePadding(-iconOffset + iconPadding);


        // iconPosition must already be set through setCompoundDrawablesWithIntrinsicBounds,
        // because a switch on null throws.
        switch (iconPosition) {
            case NONE:
                setPadding(0, getPaddingTop(), 0, getPaddingBottom());
                break;
            case LEFT_AND_RIGHT:
                setPadding(iconOffset, getPaddingTop(), iconOffset, getPaddingBottom());
                break;
            case LEFT:
                setPadding(iconOffset, getPaddingTop(), 0, getPaddingBottom());
                break;
            case RIGHT:
                setPadding(0, getPaddingTop(), iconOffset, getPaddingBottom());
                break;
        }

    }

    /**
     * The only place iconWidth and iconPosition are set; with icons on both sides their widths are
     * summed. With no icons, iconWidth keeps its old value, but the NONE layout zeroes the side
     * paddings anyway.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right,
                                                        Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (left != null && right != null) {
            iconWidth = left.getIntrinsicWidth() + right.getIntrinsicWidth();
            iconPosition = IconPosition.LEFT_AND_RIGHT;
        } else if (left != null) {
            iconWidth = left.getIntrinsicWidth();
            iconPosition = IconPosition.LEFT;
        } else if (right != null) {
            iconWidth = right.getIntrinsicWidth();
            iconPosition = IconPosition.RIGHT;
        } else {
            iconPosition = IconPosition.NONE;
        }
        requestLayout();
    }

    /**
     * Takes effect on the next layout pass.
     */
    public void setIconPadding(int padding) {
        iconPadding = padding;
        requestLayout();
    }

    private enum IconPosition {
        NONE,
        LEFT_AND_RIGHT,
        LEFT,
        RIGHT
    }
}
