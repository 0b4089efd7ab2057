// Stand-in for the Flyme support library's ActionBar (the vendor's AppCompat fork, not served by any
// registry): androidx's action bar with the vendor's extra setTitleTextColor, delegating to the
// action bar that androidx builds over the activity's Toolbar.
package flyme.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

import flyme.support.v7.widget.Toolbar;

/**
 * Wraps the action bar that androidx builds over the activity's Toolbar and forwards each abstract
 * androidx ActionBar member to it. setTitleTextColor is the one vendor call, and it goes straight
 * to the vendor Toolbar.
 */
public class ActionBar extends androidx.appcompat.app.ActionBar {
    private final androidx.appcompat.app.ActionBar base;
    private final Toolbar toolbar;

    ActionBar(androidx.appcompat.app.ActionBar base, Toolbar toolbar) {
        this.base = base;
        this.toolbar = toolbar;
    }

    /**
     * In this stub the colour reaches only a vendor Toolbar. When the activity set another toolbar
     * type, toolbar is null and the call is dropped.
     */
    public void setTitleTextColor(int color) {
        if (toolbar != null) {
            toolbar.setTitleTextColor(color);
        }
    }

    /**
     * Only the members androidx ActionBar declares abstract are forwarded below. Others, such as
     * setHomeButtonEnabled, keep androidx's empty base defaults here and never reach the real bar.
     */
    @Override public void setHomeAsUpIndicator(int resId) { base.setHomeAsUpIndicator(resId); }
    @Override public void setHomeAsUpIndicator(Drawable indicator) { base.setHomeAsUpIndicator(indicator); }
    @Override public void setCustomView(View a0) { base.setCustomView(a0); }
    @Override public void setCustomView(View a0, androidx.appcompat.app.ActionBar.LayoutParams a1) { base.setCustomView(a0, a1); }
    @Override public void setCustomView(int a0) { base.setCustomView(a0); }
    @Override public void setIcon(int a0) { base.setIcon(a0); }
    @Override public void setIcon(Drawable a0) { base.setIcon(a0); }
    @Override public void setLogo(int a0) { base.setLogo(a0); }
    @Override public void setLogo(Drawable a0) { base.setLogo(a0); }
    @Override public void setListNavigationCallbacks(SpinnerAdapter a0, androidx.appcompat.app.ActionBar.OnNavigationListener a1) { base.setListNavigationCallbacks(a0, a1); }
    @Override public void setSelectedNavigationItem(int a0) { base.setSelectedNavigationItem(a0); }
    @Override public int getSelectedNavigationIndex() { return base.getSelectedNavigationIndex(); }
    @Override public int getNavigationItemCount() { return base.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence a0) { base.setTitle(a0); }
    @Override public void setTitle(int a0) { base.setTitle(a0); }
    @Override public void setSubtitle(CharSequence a0) { base.setSubtitle(a0); }
    @Override public void setSubtitle(int a0) { base.setSubtitle(a0); }
    @Override public void setDisplayOptions(int a0) { base.setDisplayOptions(a0); }
    @Override public void setDisplayOptions(int a0, int a1) { base.setDisplayOptions(a0, a1); }
    @Override public void setDisplayUseLogoEnabled(boolean a0) { base.setDisplayUseLogoEnabled(a0); }
    @Override public void setDisplayShowHomeEnabled(boolean a0) { base.setDisplayShowHomeEnabled(a0); }
    @Override public void setDisplayHomeAsUpEnabled(boolean a0) { base.setDisplayHomeAsUpEnabled(a0); }
    @Override public void setDisplayShowTitleEnabled(boolean a0) { base.setDisplayShowTitleEnabled(a0); }
    @Override public void setDisplayShowCustomEnabled(boolean a0) { base.setDisplayShowCustomEnabled(a0); }
    @Override public void setBackgroundDrawable(Drawable a0) { base.setBackgroundDrawable(a0); }
    @Override public View getCustomView() { return base.getCustomView(); }
    @Override public CharSequence getTitle() { return base.getTitle(); }
    @Override public CharSequence getSubtitle() { return base.getSubtitle(); }
    @Override public int getNavigationMode() { return base.getNavigationMode(); }
    @Override public void setNavigationMode(int a0) { base.setNavigationMode(a0); }
    @Override public int getDisplayOptions() { return base.getDisplayOptions(); }
    @Override public androidx.appcompat.app.ActionBar.Tab newTab() { return base.newTab(); }
    @Override public void addTab(androidx.appcompat.app.ActionBar.Tab a0) { base.addTab(a0); }
    @Override public void addTab(androidx.appcompat.app.ActionBar.Tab a0, boolean a1) { base.addTab(a0, a1); }
    @Override public void addTab(androidx.appcompat.app.ActionBar.Tab a0, int a1) { base.addTab(a0, a1); }
    @Override public void addTab(androidx.appcompat.app.ActionBar.Tab a0, int a1, boolean a2) { base.addTab(a0, a1, a2); }
    @Override public void removeTab(androidx.appcompat.app.ActionBar.Tab a0) { base.removeTab(a0); }
    @Override public void removeTabAt(int a0) { base.removeTabAt(a0); }
    @Override public void removeAllTabs() { base.removeAllTabs(); }
    @Override public void selectTab(androidx.appcompat.app.ActionBar.Tab a0) { base.selectTab(a0); }
    @Override public androidx.appcompat.app.ActionBar.Tab getSelectedTab() { return base.getSelectedTab(); }
    @Override public androidx.appcompat.app.ActionBar.Tab getTabAt(int a0) { return base.getTabAt(a0); }
    @Override public int getTabCount() { return base.getTabCount(); }
    @Override public int getHeight() { return base.getHeight(); }
    @Override public void show() { base.show(); }
    @Override public void hide() { base.hide(); }
    @Override public boolean isShowing() { return base.isShowing(); }
    @Override public void addOnMenuVisibilityListener(androidx.appcompat.app.ActionBar.OnMenuVisibilityListener a0) { base.addOnMenuVisibilityListener(a0); }
    @Override public void removeOnMenuVisibilityListener(androidx.appcompat.app.ActionBar.OnMenuVisibilityListener a0) { base.removeOnMenuVisibilityListener(a0); }
}
