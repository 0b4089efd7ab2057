/*
 * Hosts a toolbox home screen: a grid of tool tiles that each open another activity, gated by a
 * privacy-policy consent flag kept in private SharedPreferences. onCreate picks a layout, and the
 * overridden setContentView finds the grid and waits for its first layout pass; only then is the
 * item list built and the adapter told the grid height so it can size each cell. When consent is
 * already stored and a network is up, policy-update and app-update checks run, and update results
 * come back through a weakly held listener that posts the dialog to the main thread. Without
 * consent, and outside the international product, a policy dialog asks for it; declining closes
 * the app's task. An intent naming a sub-activity forwards straight to it after a whitelist check.
 */
package com.meizu.flyme.toolbox.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;

import com.meizu.common.animator.t_2;
import com.meizu.flyme.policy.sdk.PolicySdk;
import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.bizcore.flashlight.FlashLightActivity;
import com.meizu.flyme.toolbox.bizcore.mirror.MirrorNewActivity;
import com.meizu.flyme.toolbox.heart.HeartActivity;
import com.meizu.update.UpdateInfo;

import app.device.AnalyticsTracker;
import app.device.DeviceUtils;
import app.device.DimensionUtils;
import app.device.ProductUtil;
import app.device.ShakeState;
import app.device.SystemBarUtils;
import app.device.UsageShortcuts;
import app.device.WindowUtils;

import app.update.UpdateCheckCallback;
import app.update.UpdateManager;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.app.AppCompatActivity;

import app.display.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ui.policy.PrivacyPolicyUtils;

public class ToolBoxActivity extends AppCompatActivity {
    private static final String TAG = "ToolBoxActivity";
    /**
     * Passed with DEFAULT_ALPHA_TO to the t_2 instance built for every grid item view in getView.
     */
    private static final float DEFAULT_SCALE_TO = 0.90F;
    private static final float DEFAULT_ALPHA_TO = 0.97F;

    /**
     * Keys and file name for the single private SharedPreferences file that holds the consent flag
     * and a timestamp.
     */
    private static final String TOOLBOX_FIRST_ENTER = "toolbox_first_enter";
    private static final String TOOLBOX_PERMISSION = "toolbox_permission";
    private static final String TOOLBOX_PERMISSION_LAST_TIME = "toolbox_permission_last_time";
    private static final String TOOLBOX_SHARED_PREFS = "toolbox_shared_prefs";
    /**
     * Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172,800,000.
     */
    private static final long TIME_DIS = 2 * 24 * 60 * 60 * 1000;

    private GridView mGridView;
    private GridPanelAdapter mGridAdapter;
    /**
     * Holds the grid's vertical spacing, read after layout and used as the gap between rows when
     * sizing cells.
     */
    private int mGirdViewItemHeight;
    private static final String START_FORM_HOME = "start_from_home";
    private static final String PAGE_NAME = "page_name";
    /**
     * Fully qualified class name from the launching intent's "subActivity" extra; when non-empty,
     * this activity forwards to it and finishes.
     */
    private String mSubActivity = null;
    private int mSelectedTab = -1;
    /**
     * Static application context, set in onCreate, so the static adapter class can reach resources
     * and screen size without an activity reference.
     */
    private static Context mContext;
    private ImageView mImgSetting;

    /**
     * Non-null only once an update check has started; onDestroy stops it so no update dialog is
     * posted after the activity is gone.
     */
    private WeakCheckListener mWeakCheckListener = null;
    /**
     * Stays true until the first onStop, so usage shortcuts are initialised on focus gains that
     * come before the activity has ever been stopped.
     */
    private boolean mFirstStart = true;

    /**
     * Adapter over PanelItem tiles that builds each cell at a fixed height. setDisplayHeight must
     * run before the grid asks for views, or every cell gets height 0.
     */
    private static class GridPanelAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<PanelItem> mData;
        private int mCellHeight;
        private OnItemClickListener mOnItemClickListener;

        public interface OnItemClickListener {
            void onItemClick(View v, int index);
        }

        public GridPanelAdapter(List<PanelItem> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // A null list, as left by onDestroy, reads as an empty grid instead of throwing.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public PanelItem getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The icon resource id doubles as the item id, so ids are unique only while no two
            // tiles share an icon.
            return getItem(i).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }

            // Each call inflates a new item view; convertView is not reused.
            View view = mInflater.inflate(R.layout.grid_item, parent, false);
            ImageView imgView = view.findViewById(R.id.icon);
            TextView textView = view.findViewById(R.id.text);

            PanelItem item = getItem(position);
            imgView.setImageResource(item.getIconResId());
            compatForM2172(imgView);

            textView.setText(item.getTitleResId());

            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) imgView.getLayoutParams();
            LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) textView.getLayoutParams();

            // In window mode the icon and label top margins are 1% and 0.5% of the real screen
            // height; a 2400 px screen gives 24 px and 12 px.
            if (DisplayUtils.isMzWindowMode(mContext.getResources().getConfiguration())) {
                iconParams.topMargin = (int) (WindowUtils.getRealScreenHeight(mContext) * 0.01f);
                imgView.setLayoutParams(iconParams);

                labelParams.topMargin = (int) (WindowUtils.getRealScreenHeight(mContext) * 0.005f);
                textView.setLayoutParams(labelParams);
            }

            // The item view and the two DEFAULT_ constants are handed to a new t_2 instance for
            // every item view.
            t_2 animator = new t_2();
            animator.d(view,false);
            animator.j(DEFAULT_SCALE_TO);
            animator.i(DEFAULT_ALPHA_TO);

            // Forces every cell to the height computed in setDisplayHeight, overriding the
            // inflated layout's own height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    mCellHeight);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
            // The captured position is passed to the listener, which resolves it back to a
            // PanelItem through getItem.
            view.setOnClickListener((v) -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
            return view;
        }

        /**
         * Only for the listed device models: the icon becomes a square 45% of the cell height,
         * with a 5 dp top and -2 dp bottom margin. A 246 px cell gives a 110 px icon. If reading
         * the model throws, the icon is left unchanged.
         */
        private void compatForM2172(ImageView img) {
            try {
                if (!"M2172".equalsIgnoreCase(DeviceUtils.getFlymeModel())
                        && !DeviceUtils.isModel2081Or2091() && !"M2181".equalsIgnoreCase(DeviceUtils.getFlymeModel())) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            int cellMinSize = (int) (mCellHeight * 0.45f);
            final LinearLayout.LayoutParams imgLp =
                    new LinearLayout.LayoutParams(cellMinSize, cellMinSize);
            imgLp.topMargin = (int) DimensionUtils.helper.dpToPx(img.getContext(), 5);
            imgLp.bottomMargin = (int) DimensionUtils.helper.dpToPx(img.getContext(), -2);
            img.setLayoutParams(imgLp);
        }


        /**
         * Assumes two columns: lines = (count + 1) / 2, so 9 or 10 items give 5 rows. A fixed 50
         * dp is reserved below the grid, except in window mode on M2531. Example: height 1500 px,
         * 150 px reserved, 30 px spacing, 5 rows gives (1500 - 150 - 4 * 30) / 5 = 246 px per
         * cell.
         */
        public void setDisplayHeight(int gridHeight, int spacing) {
            final int lines = (getCount() + 1) / 2;
            final int offsetTabhost = (int) DimensionUtils.helper.dpToPx(mContext, 50);
            int newContentHeight = DisplayUtils.isMzWindowMode(mContext.getResources().getConfiguration()) &&
                    DeviceUtils.isModelM2531() ? 0 : offsetTabhost;
            mCellHeight = (gridHeight - newContentHeight - (lines - 1) * spacing) / lines;
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            mOnItemClickListener = l;
        }

    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        // Virtual-machine users get a work-mode layout through super.setContentView, which skips
        // the grid lookup done in this class's override; the wide-screen branch below goes through
        // the override and keeps the grid.
        if (DeviceUtils.isVirtualMachineUser(this)) {
            super.setContentView(R.layout.activity_tool_box_large_work_mode);
            getWindow().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.toolbox_window_head_f11));
            getWindow().setStatusBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowUtils.setLightStatusBar(this, true);
            }
        } else if (SystemBarUtils.isAspectRatio916(getWindowManager())) {
            setContentView(R.layout.activity_tool_box);
        } else {
            setContentView(R.layout.activity_tool_box_large);
            getWindow().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.toolbox_window_head_f11));
            getWindow().setStatusBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowUtils.setLightStatusBar(this, true);
            }
        }
        Intent intent = getIntent();
        if (intent.hasExtra("subActivity")) {
            mSubActivity = intent.getStringExtra("subActivity");
        }
        // Default -1 when the extra is absent; the value is only forwarded to the sub-activity.
        mSelectedTab = intent.getIntExtra("selected_tab", -1);
        mImgSetting = findViewById(R.id.setting_img);

        SharedPreferences mPreferences =
                getSharedPreferences(TOOLBOX_SHARED_PREFS, Context.MODE_PRIVATE);
        // True only after the user accepted the policy dialog, which writes TOOLBOX_PERMISSION as
        // true. The international product with no stored consent skips both the dialog and the
        // checks.
        boolean alreadyAlwaysDenyed = isAlwayAllowPermission();
        if (alreadyAlwaysDenyed|| ProductUtil.isProductInternational()) {
            // With consent but no connection, neither the policy-update check nor the app update
            // check runs on this launch.
            if (alreadyAlwaysDenyed && isNetworkConnected(this)) {
                PrivacyPolicyUtils.checkPolicyUpdate(
                        this, isUpgrade -> {
                            if (isUpgrade) {
                                // The regrant dialog is posted to the UI thread because the
                                // policy-update callback may arrive on another thread.
                                runOnUiThread(() -> {
                                    PrivacyPolicyUtils.showRegrantDialog(this, mPreferences);
                                });
                            }
                        });
                checkUpdate();
            }
        } else {
            showPolicyDialog();
        }

        // Runs after the policy branch has started, so a forwarded launch finishes this activity
        // right away.
        if (!TextUtils.isEmpty(mSubActivity)) {
            startSubActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the adapter's list and detaches listeners so the grid and its callbacks hold no
        // item data after destroy.
        ShakeState.resetFlags();
        if (mGridAdapter != null) {
            mGridAdapter.mData.clear();
            mGridAdapter.mData = null;
        }
        if (mGridView != null) {
            mGridView.setOnItemClickListener(null);
            mGridItemClickListener = null;
            mGridView = null;
        }
        // Stops the update listener so a late check result cannot show a dialog over a destroyed
        // activity.
        if (mWeakCheckListener != null) {
            mWeakCheckListener.stopCheck();
            mWeakCheckListener = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Context app = getApplicationContext();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(app);
        // Pairs with onPageStart in onWindowFocusChanged to bracket time on the main page.
        tracker.onPageStop("page_main");
    }

    @Override
    protected void onStop() {
        mFirstStart = false;
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Page-start tracking fires on every focus gain, not just on resume, but never while
        // finishing.
        if (hasFocus && !isFinishing()) {
            Context app = getApplicationContext();
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(app);
            tracker.onPageStart("page_main");

            if (mFirstStart) {
                UsageShortcuts.initUsageShortcuts(app);
            }
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Every layout set through this override that contains a gridView has its items attached
        // only after the first layout pass, since the grid height is unknown before that.
        super.setContentView(layoutResID);
        mGridView = findViewById(R.id.gridView);
        if(mGridView != null){
            setupGridViewGlobalLayout();
        }
    }

    /**
     * Handles the work-mode compass and flashlight entries by id and the settings icon; any other
     * id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.work_mode_item_compass:
                startActivity(new Intent(this, CompassActivity.class).putExtra("start_from_home",true));
                AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("click_compass", "page_main", null);
                break;
            case R.id.work_mode_item_flashlight:
                startActivity(new Intent(this, FlashLightActivity.class).putExtra("start_from_home",true));
                AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("click_torch", "page_main", null);
                break;
            case R.id.setting_img:
                startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    /**
     * Resolves a clicked position to its PanelItem. Items with a class name start that activity in
     * this package; the heart and step items have no class name and are matched by icon. Analytics
     * are recorded only after startActivity returns.
     */
    private GridPanelAdapter.OnItemClickListener mGridItemClickListener = new GridPanelAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            if (mGridAdapter == null || mGridAdapter.getCount() == 0) {
                return;
            }

            PanelItem item = mGridAdapter.getItem(position);
            if (item != null && !TextUtils.isEmpty(item.getClassName())) {
                final Intent intent = new Intent();
                intent.putExtra(START_FORM_HOME, true);

                intent.setComponent(new ComponentName(getPackageName(),
                        item.getClassName()));
                // Adds an empty extras bundle; this does not remove the START_FORM_HOME flag set
                // above.
                intent.putExtras(new Bundle());
                startActivity(intent);
                buildUsageStats(item);
            }else {
                if (null == item){return;}
                if (item.getIconResId() == R.drawable.ic_heart) {
                    final Intent intent;
                    try {
                        intent = new Intent();
                        intent.setClass(ToolBoxActivity.this, HeartActivity.class);
                        intent.putExtra(START_FORM_HOME, true);
                        startActivity(intent);
                        buildUsageStats(item);
                    } catch (Exception ignored) {
                    }
                }

                // The step tile opens by implicit action, so if no app handles it the exception is
                // swallowed and no event is tracked.
                if (item.getIconResId() == R.drawable.ic_step) {
                    Intent intent;
                    try {
                        intent = new Intent();
                        intent.putExtra(START_FORM_HOME, true);
                        intent.setAction("com.meizu.net.pedometer.action_main_page");
                        intent.putExtra("heart_start_from", "com.meizu.flyme.toolbox");
                        intent.putExtra(START_FORM_HOME, true);
                        startActivity(intent);
                        buildUsageStats(item);
                    } catch (Exception ignored) {
                    }
                }
            }

        }
    };

    /**
     * Compares the time since the stored timestamp with TIME_DIS; with no stored time the default
     * 0 makes the gap huge, so it returns true.
     */
    private boolean needReAllowPermission(){
        SharedPreferences mPreferences =
                getSharedPreferences(TOOLBOX_SHARED_PREFS, Context.MODE_PRIVATE);
        long lastTime = mPreferences.getLong(TOOLBOX_PERMISSION_LAST_TIME, 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime-lastTime)>TIME_DIS;
    }

    /**
     * Reads the consent flag written when the policy dialog is accepted; false when absent.
     */
    private boolean isAlwayAllowPermission(){
        SharedPreferences mPreferences =
                getSharedPreferences(TOOLBOX_SHARED_PREFS, Context.MODE_PRIVATE);
        return mPreferences.getBoolean(TOOLBOX_PERMISSION, false);
    }

    /**
     * Stores the given value under the same key that onCreate reads as the consent flag.
     */
    private void setAlwayAllowPermission(boolean denyed){
        SharedPreferences mPreferences =
                getSharedPreferences(TOOLBOX_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = mPreferences.edit();
        preferenceEditor.putBoolean(TOOLBOX_PERMISSION, denyed);
        preferenceEditor.apply();
    }

    /**
     * The listener removes itself first so it runs once per registration. It then rebuilds items
     * and the adapter and sizes cells from the grid's measured height. onConfigurationChanged
     * registers it again so cells follow the new size.
     */
    private void setupGridViewGlobalLayout() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mGridAdapter = new GridPanelAdapter(buildItems());
                        mGirdViewItemHeight = mGridView.getVerticalSpacing();
                        mGridAdapter.setDisplayHeight(mGridView.getHeight(),
                                mGirdViewItemHeight);
                        mGridView.setAdapter(mGridAdapter);
                        mGridAdapter.setOnItemClickListener(mGridItemClickListener);
                    }
                });
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it reports
     * whether that network is connected.
     */
    private static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Keeps the listener in a field so onDestroy can stop it, then starts the update check and a
     * check of all policies.
     */
    private void checkUpdate() {
        mWeakCheckListener = new WeakCheckListener(this);
        UpdateManager.checkUpdate(getApplicationContext(), mWeakCheckListener);
        PrivacyPolicyUtils.checkAllPolicies(ToolBoxActivity.this);
    }

    /**
     * Shows the policy dialog that asks for the network permission under custom terms. If building
     * it throws, the error is printed and nothing is shown.
     */
    private void showPolicyDialog() {
        AlertDialog dialog = null;
            try {
                String[] permissionDescription =
                        new String[]{getString(R.string.permission_net)};
                String[] permissionName = new String[]{Manifest.permission.INTERNET};
                String closePolicySwitchText = getString(R.string.app_name);
                CharSequence customTerms = testCustomTerms();
                String[] policyType = new String[]{"pp"};
                SharedPreferences mPreferences =
                        getSharedPreferences(TOOLBOX_SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor preferenceEditor = mPreferences.edit();
                dialog = PolicySdk.showCustomPolicyDialogRecord(
                        this,
                        true,
                        permissionName,
                        permissionDescription,
                        closePolicySwitchText,
                        "",
                        customTerms,
                        policyType,
                        "", (dialog1, policyAction, permAction) -> {
                            // Acceptance is stored only while the activity is alive, and that is
                            // what lets later launches skip this dialog; declining closes every
                            // activity in this task.
                            if (permAction) {
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                preferenceEditor.putBoolean(TOOLBOX_PERMISSION, true);
                                preferenceEditor.apply();
                                checkUpdate();
                            } else {
                                finishAffinity();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        // The negative button is looked up after show and relabelled as exit if it exists.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setText(R.string.exit);
            }
        }
    }
    /**
     * Always holds the eight fixed tools. The heart tile is added when fingerprint HBD is
     * supported, and the step tile only then as well, when the pedometer package is installed and
     * the product is not international, giving 8, 9 or 10 items.
     */
    private List<PanelItem> buildItems() {
        List<PanelItem> items = new ArrayList<PanelItem>();
        items.add(new PanelItem(FlashLightActivity.class.getName(), R.drawable.ic_torch, R.string.torch, "click_torch"));
        items.add(new PanelItem(MirrorNewActivity.class.getName(), R.drawable.ic_mirror, R.string.mirror, "click_mirror"));
        items.add(new PanelItem(CompassActivity.class.getName(), R.drawable.ic_compass, R.string.compass, "click_compass"));
        items.add(new PanelItem(LevelActivity.class.getName(), R.drawable.ic_level, R.string.level, "click_level"));
        items.add(new PanelItem(RulerActivity.class.getName(), R.drawable.ic_ruler, R.string.ruler, "click_ruler"));
        items.add(new PanelItem(MagnifierActivity.class.getName(), R.drawable.ic_magnifier, R.string.magnifier, "click_magnifier"));
        items.add(new PanelItem(CoinVideoActivity.class.getName(), R.drawable.ic_random, R.string.random, "click_random"));
        items.add(new PanelItem(DecibelActivity.class.getName(), R.drawable.ic_decibel, R.string.decibel, "click_DBmeter"));
        if (DeviceUtils.isFingerprintHbd()) {
            items.add(new PanelItem(null, R.drawable.ic_heart, R.string.heart, "click_heart"));
            if (isAvailable(getApplicationContext(), "com.meizu.net.pedometer") && !DeviceUtils.isProductInternational()) {
                items.add(new PanelItem(null, R.drawable.ic_step, R.string.step, "click_step"));
            }
        }
        return items;
    }


    /**
     * Description of one grid tile: target activity class (null for tiles launched by icon match),
     * icon, title and analytics event name.
     */
    private class PanelItem {

        private String className;
        private
        @DrawableRes
        int iconResId;
        private
        @StringRes
        int titleResId;
        private @NonNull
        String eventName;


        public PanelItem(String className, @DrawableRes int iconResId, @StringRes int titleResId, @NonNull String eventName) {
            this.className = className;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.eventName = eventName;
        }

        public String getClassName() {
            return className;
        }

        public String getEventName() {
            return eventName;
        }

        public int getIconResId() {
            return iconResId;
        }

        public long getId() {
            return iconResId;
        }

        public @StringRes
        int getTitleResId() {
            return titleResId;
        }

    }

    /**
     * Records the item's event name against the main page.
     */
    public void buildUsageStats(PanelItem panelItem) {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
        tracker.trackEvent(panelItem.getEventName(), "page_main", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-registering the one-shot layout listener rebuilds the adapter so cell heights match
        // the new grid size.
        if (mGridView != null){
            setupGridViewGlobalLayout();
        }
        // On M2521 only, the settings icon's top margin is 68 dp in window mode and 50 dp
        // otherwise; the mode is read from the application context's configuration.
        if (DeviceUtils.isModelM2521()){
            if(DisplayUtils.isMzWindowMode(mContext.getResources().getConfiguration())){
                changeImgSettingMarginTop();
            }else{
                resetImgSettingMarginTop();
            }
        }
    }

    private void changeImgSettingMarginTop() {
        if (DeviceUtils.isModelM2521()){
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mImgSetting.getLayoutParams();
            marginLayoutParams.topMargin = (int) (DimensionUtils.helper.dpToPx(this, 68));
            mImgSetting.setLayoutParams(marginLayoutParams);
        }
    }

    private void resetImgSettingMarginTop() {
        if (DeviceUtils.isModelM2521()){
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mImgSetting.getLayoutParams();
            marginLayoutParams.topMargin = (int) (DimensionUtils.helper.dpToPx(this, 50));
            mImgSetting.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Treats a package as available when the package manager has info for it, uninstalled packages
     * included; lookup failure returns false.
     */
    private boolean isAvailable(Context context, String packageName) {
        try {
            PackageManager pkgManager = context.getPackageManager();
            pkgManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.print("Package not found : " + packageName);
        }
        return false;
    }

    /**
     * Update-check callback that holds the activity weakly, so a pending check does not keep a
     * destroyed activity in memory. Results are ignored once stopCheck has run.
     */
    private static class WeakCheckListener implements UpdateCheckCallback {
        private final WeakReference<Activity> mRefActivity;
        private final Handler mUiHandler;
        private boolean mStopUpdateCheck = false;

        public WeakCheckListener(Activity activity) {
            mRefActivity = new WeakReference<Activity>(activity);
            mUiHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onCheckEnd(int resultCode, UpdateInfo info) {
            if (mStopUpdateCheck) {
                return;
            }
            // Shows the dialog only for result code 0, a live and not finishing activity, and an
            // update reported in the info.
            if (resultCode == 0 && mRefActivity != null) {
                if (mRefActivity.get() != null && !mRefActivity.get().isFinishing() && info.mExistsUpdate) {
                    if (mUiHandler != null) {
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The activity is fetched again inside the runnable because it may
                                // have been collected between posting and running.
                                Activity activity = mRefActivity.get();
                                if (activity != null) {
                                    UpdateManager.showUpdateDialog(activity, info);
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Sets the stop flag and drops any update dialog runnable already queued on the main
         * handler.
         */
        public void stopCheck() {
            mStopUpdateCheck = true;
            if (mUiHandler != null) {
                mUiHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Forwards to the named activity in this package with the selected tab, then finishes so the
     * toolbox grid is not left under it.
     */
    private void startSubActivity() {
        if (TextUtils.isEmpty(mSubActivity) || isFinishing()) {
            return;
        }
        if (!isLaunchableSubActivity(mSubActivity)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("selected_tab", mSelectedTab);
        intent.setComponent(new ComponentName("com.meizu.flyme.toolbox",
                mSubActivity));
        startActivity(intent);
        finish();
    }

    /**
     * A name matching a grid tile's class is accepted directly. Any other class must exist in this
     * package and be declared exported, and a lookup failure means it is rejected.
     */
    private boolean isLaunchableSubActivity(String className) {
        for (PanelItem item : buildItems()) {
            if (className.equals(item.getClassName())) {
                return true;
            }
        }
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    new ComponentName("com.meizu.flyme.toolbox", className), 0);
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the policy text by formatting the description string with the privacy-policy label,
     * then makes that label clickable to open the policy page. The span starts where the label
     * first appears in the formatted text.
     */
    private CharSequence testCustomTerms() {
        String privatePolicyTitle = getString(R.string.policy_name);

        String privacyPolicyText = getString(R.string.policy_text);
        String policyDescription =
                getString(R.string.mz_permission_policy_description_f10);
        String title = String.format(policyDescription, privacyPolicyText);
        String userPolicyText = getString(R.string.user_policy_text);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        CharSequence terms = title;
        String policyText = privacyPolicyText;
        builder.append(terms);
        int pos = title.indexOf(policyText);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PolicySdk.openPolicyByMethod(ToolBoxActivity.this,Boolean.TRUE, privatePolicyTitle, "pp");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, pos, pos + policyText.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }
}
