// Stand-in for the vendor privacy-policy SDK (consent dialogs, policy pages, consent records).
// There is no policy server: the policies are the pages given to initSDK, a policy is the newest
// when no later page of its type (<type>_<n>.html) is among the app's assets, and consent records
// are kept on the device in the SharedPreferences "policy_sdk_records".
package com.meizu.flyme.policy.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.TextView;

import com.meizu.flyme.policy.sdk.bean.PolicySdkResultBean;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.app.PermissionDialogBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicySdk {
    public interface PolicySdkCallback {
        void getResult(PolicySdkResultBean result);
    }

    private static final Pattern PAGE = Pattern.compile("([a-z]+)_(\\d+)\\.html");
    private static final Map<String, String> policyPages = new HashMap<>();

    public static void initSDK(Context context, String appId, String appKey, String version,
                               HashMap<String, String> pages) {
        policyPages.clear();
        policyPages.putAll(pages);
    }

    /** The first-run dialog: the terms, the permissions used, agree (true, true) or exit (false, false). */
    public static AlertDialog showCustomPolicyDialogRecord(Activity activity, boolean cancelable,
            String[] permissions, String[] descriptions, String closeText, String unused,
            CharSequence terms, String[] policyTypes, String source,
            PermissionDialogBuilder.OnPermissionClickListener listener) {
        StringBuilder uses = new StringBuilder();
        for (String description : descriptions) {
            uses.append('\n').append(description);
        }
        TextView text = termsView(activity, terms, uses);
        return new AlertDialog.Builder(activity)
                .setTitle(closeText)
                .setView(text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    record(activity, policyTypes, "1");
                    listener.onPermissionClick(d, true, true);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onPermissionClick(d, false, false))
                .create();
    }

    /** Withdrawal: confirm (false, true) withdraws the consent for the types, exit (false, false). */
    public static Dialog showWithdrawalDialogRecord(Activity activity, String message, CharSequence terms,
            String exitText, String confirmText, String[] policyTypes, String source,
            PermissionDialogBuilder.OnPermissionClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(message)
                .setView(termsView(activity, terms, ""))
                .setPositiveButton(confirmText, (d, w) -> {
                    record(activity, policyTypes, "0");
                    listener.onPermissionClick(d, false, true);
                })
                .setNegativeButton(exitText, (d, w) -> listener.onPermissionClick(d, false, false))
                .create();
    }

    /** Asks again after a policy changed: agree (false, true) or refuse (false, false). */
    public static Dialog showReGrantDialog(Activity activity, boolean dark, String title,
            boolean cancelable, boolean showPolicy, String appName, String policyName, String policyType,
            PermissionDialogBuilder.OnPermissionClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(policyName)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onPermissionClick(d, false, true))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onPermissionClick(d, false, false))
                .create();
    }

    /** Shows the page of the policy type in a dialog. */
    public static void openPolicyByMethod(Context context, Boolean dark, String title, String policyType) {
        String url = policyPages.get(policyType);
        if (url == null) {
            return;
        }
        WebView page = new WebView(context);
        page.loadUrl(url);
        new AlertDialog.Builder(context).setTitle(title).setView(page)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void getOnlinePolicyMethod(Context context, String language, String policyType,
            String source, boolean dark, Object unused) {
        openPolicyByMethod(context, dark, "", policyType);
    }

    public static void checkNewestPolicy(Activity activity, boolean dark, String language,
            String policyType, PolicySdkCallback callback) {
        int given = version(policyPages.get(policyType), policyType);
        if (given < 0) {
            callback.getResult(new PolicySdkResultBean(1, true, false));
            return;
        }
        int newest = given;
        try {
            String[] assets = activity.getAssets().list("");
            for (String asset : assets == null ? new String[0] : assets) {
                newest = Math.max(newest, version(asset, policyType));
            }
        } catch (IOException e) {
            callback.getResult(new PolicySdkResultBean(1, true, false));
            return;
        }
        callback.getResult(new PolicySdkResultBean(0, newest == given, newest > given));
    }

    /** Records consent ("1"), re-consent ("2") or withdrawal ("0") for the types. */
    public static void autoUploadRecord(Activity activity, String[] policyTypes, String source,
            String operationType, PolicySdkCallback callback) {
        record(activity, policyTypes, operationType);
        callback.getResult(new PolicySdkResultBean(0, true, false));
    }

    private static void record(Context context, String[] policyTypes, String operationType) {
        SharedPreferences.Editor records = context.getSharedPreferences("policy_sdk_records",
                Context.MODE_PRIVATE).edit();
        for (String type : policyTypes) {
            records.putString(type, operationType);
        }
        records.apply();
    }

    private static int version(String page, String policyType) {
        if (page == null) {
            return -1;
        }
        Matcher m = PAGE.matcher(page.substring(page.lastIndexOf('/') + 1));
        return m.matches() && m.group(1).equals(policyType) ? Integer.parseInt(m.group(2)) : -1;
    }

    private static TextView termsView(Context context, CharSequence terms, CharSequence extra) {
        TextView text = new TextView(context);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, 0);
        text.setText(terms);
        text.append(extra);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return text;
    }
}
