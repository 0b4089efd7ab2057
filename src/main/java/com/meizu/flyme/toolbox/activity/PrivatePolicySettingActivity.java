/*
 * Privacy policy settings page with entries that open the general policy, open the children's
 * policy, and withdraw consent. Policies open in the basic or the online viewer depending on
 * PrivacyPolicyUtils.isBasicMode, which also hides the withdrawal entry. Withdrawal shows a
 * PolicySdk dialog whose message has clickable links to the policy. A permanent withdrawal stores
 * false under the permission key in the shared preferences, then runs pm clear on the app's own
 * package.
 */
package com.meizu.flyme.toolbox.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.meizu.flyme.policy.sdk.PolicySdk;
import com.meizu.flyme.toolbox.R;

import flyme.support.v7.app.PermissionDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import ui.policy.PrivacyPolicyUtils;

public class PrivatePolicySettingActivity extends FuncBaseActivity {
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private static final String TOOLBOX_SHARED_PREFS = "toolbox_shared_prefs";
    private static final String TOOLBOX_PERMISSION = "toolbox_permission";

    private View mPolicyView;
    private View mPolicyCancelView;
    private View mPolicyChildView;

    /**
     * Puts the policy text into the revoke message, then makes each place where that text occurs a
     * clickable span without underline that opens the policy. Example: if the text occurs twice,
     * two spans are added.
     */
    private CharSequence createRevokeCustomTerms() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        final String privatePolicyTitle = getString(R.string.policy_name);
        String text = getString(R.string.policy_text);
        String s = String.format(getString(R.string.mz_revoke_text), text);
        builder.append(s);
        List<Integer> indexes = searchAllIndex(s, text);
        for (final int startIndex : indexes) {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    PolicySdk.openPolicyByMethod(PrivatePolicySettingActivity.this, true,
                            privatePolicyTitle, "pp");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, startIndex, startIndex + text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return builder;
    }

    /**
     * Clears this package's data with a pm clear shell command. Exceptions are only printed.
     */
    private void deleteAppData() {
        try {
            String packageName = getApplicationContext().getPackageName();
            Runtime.getRuntime().exec("pm clear " + packageName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchPrivatePolicy() {
        String privatePolicyTitle = getString(R.string.policy_text);
        PolicySdk.openPolicyByMethod(this, true, privatePolicyTitle, "pp");
    }

    /**
     * Any exception while building or showing the dialog is printed and otherwise ignored.
     */
    private void revokePrivatePolicy() {
        try {
            String dialogMessage = getString(R.string.withdraw_policy);
            String withdrawalMethods[] = new String[]{"pp"};
            CharSequence customTerms = createRevokeCustomTerms();
            String comfirmDisplayText = getString(R.string.permission_revoke);
            Dialog dialog = PolicySdk.showWithdrawalDialogRecord(this, dialogMessage, customTerms,
                    getString(R.string.permission_exit),
                    comfirmDisplayText,
                    withdrawalMethods,
                    "", new PermissionDialogBuilder.OnPermissionClickListener() {
                        @Override
                        public void onPermissionClick(DialogInterface dialog, boolean always, boolean isPermanently) {
                            // Only a permanent withdrawal changes anything; other choices leave
                            // preferences and data as they are.
                            if (isPermanently) {
                                mEditor.putBoolean(TOOLBOX_PERMISSION, false);
                                mEditor.apply();
                                deleteAppData();
                            }
                        }
                    });
            // Shows the dialog only if the SDK returned one that is not already showing.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the start of every occurrence, including overlapping ones, because the search
     * resumes at index + 1. Example: "aaa" with "aa" gives [0, 1]. An empty text returns null, and
     * a null text returns an empty list.
     */
    private List searchAllIndex(String text, String searchStr) {
        ArrayList indexes = new ArrayList();
        if (text != null && text.length() > 0) {
            for (int index = text.indexOf(searchStr); index != -1;
                 index = text.indexOf(searchStr, index + 1)) {
                indexes.add(index);
            }
        } else if(text != null && text.length() == 0) {
            return null;
        }
        return indexes;
    }

    private void setupMode() {
        if (mPolicyCancelView != null) {
            // The withdrawal entry is visible only outside basic mode.
            if (PrivacyPolicyUtils.isBasicMode()) {
                mPolicyCancelView.setVisibility(View.GONE);
            } else {
                mPolicyCancelView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupView() {
        setupMode();
        mPolicyView.setOnClickListener(v -> {
            // Basic mode opens the policy with openPolicy, otherwise openOnlinePolicy. The
            // children's entry below does the same with "pcpi".
            if (PrivacyPolicyUtils.isBasicMode()) {
                PrivacyPolicyUtils.openPolicy(this, "pp", getString(R.string.policy_name));
            } else {
                PrivacyPolicyUtils.openOnlinePolicy(this, "pp", getString(R.string.policy_name));
            }
        });
        mPolicyCancelView.setOnClickListener(v -> revokePrivatePolicy());
        mPolicyChildView.setOnClickListener(v -> {
            if (PrivacyPolicyUtils.isBasicMode()) {
                PrivacyPolicyUtils.openPolicy(this, "pcpi", getString(R.string.policy_child_name));
            } else {
                PrivacyPolicyUtils.openOnlinePolicy(this, "pcpi", getString(R.string.policy_child_name));
            }
        });
    }

    @Override
    public String getClassName() {
        return null;
    }

    /**
     * The preferences editor is kept in a field for the withdrawal dialog's listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_setting_layout);
        View content = findViewById(R.id.base_content);
        // The content starts below the toolbar, which sits below the status bar, once both are laid out.
        content.post(() -> content.setPadding(0, getToolbarAndStatusBarHeight(), 0, 0));
        setTitle(R.string.settings_category_privacy_policy);
        mPolicyView = findViewById(R.id.setting_policy);
        mPolicyCancelView = findViewById(R.id.setting_policy_cancel);
        mPolicyChildView = findViewById(R.id.setting_policy_children);

        mSharedPreferences = getSharedPreferences(TOOLBOX_SHARED_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        setupView();
    }
}
