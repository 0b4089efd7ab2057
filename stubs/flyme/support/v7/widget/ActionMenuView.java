// Stand-in for the Flyme support library's ActionMenuView (vendor AppCompat fork): a horizontal row
// holding the action buttons its ActionMenuPresenter makes; a tap on a button performs its item.
package flyme.support.v7.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuView;

/**
 * A row of action buttons. The presenter is attached through setPresenter, a split bar gives each
 * added button equal weight, and measuring caps the width at the presenter's limit.
 */
public class ActionMenuView extends LinearLayout implements MenuBuilder.ItemInvoker, MenuView {
    private ActionMenuPresenter presenter;
    private MenuBuilder menu;

    public ActionMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setPresenter(ActionMenuPresenter presenter) {
        this.presenter = presenter;
        presenter.setMenuView(this);
    }

    @Override
    public void initialize(MenuBuilder menu) {
        this.menu = menu;
    }

    @Override
    public boolean invokeItem(MenuItemImpl item) {
        return menu.performItemAction(item, 0);
    }

    @Override
    public int getWindowAnimations() {
        return 0;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (presenter != null && presenter.isSplit()) {
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.width = 0;
            params.weight = 1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (presenter != null && MeasureSpec.getSize(widthMeasureSpec) > presenter.getWidthLimit()) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(presenter.getWidthLimit(),
                    MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
