// Stand-in for the Flyme support library's ActionMenuPresenter (vendor AppCompat fork; androidx's
// own presenter is not public): shows a menu's visible items as action buttons (androidx
// ActionMenuItemView) in an ActionMenuView, at most itemLimit of them.
package flyme.support.v7.widget;

import android.content.Context;
import android.os.Parcelable;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.BaseMenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuView;

public class ActionMenuPresenter extends BaseMenuPresenter {
    private int widthLimit = Integer.MAX_VALUE;
    private int itemLimit = Integer.MAX_VALUE;
    private boolean split;

    public ActionMenuPresenter(Context context) {
        super(context, androidx.appcompat.R.layout.abc_action_menu_layout,
                androidx.appcompat.R.layout.abc_action_menu_item_layout);
    }

    /** Items here have no action views to expand, so there is nothing to make exclusive. */
    public void setExpandedActionViewsExclusive(boolean isExclusive) {
    }

    /** The menu view is never wider than width pixels. */
    public void setWidthLimit(int width, boolean strict) {
        widthLimit = width;
    }

    public void setItemLimit(int itemCount) {
        itemLimit = itemCount;
    }

    /** A split bar spreads its buttons evenly over its width. */
    public void setIsSplit(boolean isSplit) {
        split = isSplit;
    }

    int getWidthLimit() {
        return widthLimit;
    }

    boolean isSplit() {
        return split;
    }

    void setMenuView(ActionMenuView menuView) {
        mMenuView = menuView;
        if (mMenu != null) {
            menuView.initialize(mMenu);
        }
        updateMenuView(true);
    }

    @Override
    public boolean shouldIncludeItem(int childIndex, MenuItemImpl item) {
        return childIndex < itemLimit;
    }

    @Override
    public void bindItemView(MenuItemImpl item, MenuView.ItemView itemView) {
        itemView.initialize(item, 0);
        ((ActionMenuItemView) itemView).setItemInvoker((MenuBuilder.ItemInvoker) mMenuView);
    }

    /** The buttons hold no state of their own: the menu rebuilds them. */
    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    }
}
