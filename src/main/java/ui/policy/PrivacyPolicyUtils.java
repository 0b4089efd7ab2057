/*
 * Wraps PolicySdk calls for policy consent. initSdk maps the "pp" and "pcpi" policy types to
 * bundled asset pages. The check methods ask the SDK whether the newest policy has been agreed and
 * pass its regrant flag to a RegrantCallback. showRegrantDialog asks the user again, then records
 * the answer in SharedPreferences and in the in-memory basic-mode flag. After an acceptance it
 * uploads a consent record through uploadRecord.
 */
package ui.policy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.meizu.flyme.policy.sdk.PolicySdk;
import com.meizu.flyme.policy.sdk.bean.PolicySdkResultBean;
import com.meizu.flyme.policy.sdk.util.PolicySdkToolsUtils;
import com.meizu.flyme.toolbox.R;

import flyme.support.v7.app.PermissionDialogBuilder;

import java.util.HashMap;

/**
 * Static helpers around PolicySdk. Basic mode (the policy not agreed) is held only in memory,
 * starts false, and changes only through setBasicMode.
 */
public class PrivacyPolicyUtils {
    private static boolean basicMode = false;
    /**
     * Policy types checked by checkAllPolicies, in this order; they match the keys registered in
     * initSdk.
     */
    private static final String[] policyTypes = {"pcpi", "pp"};

    public interface RegrantCallback {
        void onRegrant(boolean isForce);
    }

    /**
     * Uploads a consent record for the given policy types; the result code is only logged, with 0
     * logged as success and any other code as failure. When operationType is "0" the callback
     * closes the whole task with finishAffinity whatever the upload result was.
     */
    public static void uploadRecord(String[] strArr, String str, final String operationType, final Activity activity) {
        PolicySdk.autoUploadRecord(activity, strArr, str, operationType, new PolicySdk.PolicySdkCallback() {
            public void getResult(PolicySdkResultBean policySdkResultBean) {
                Log.d("PrivatePolicyUtils", "autoUploadRecord =" + policySdkResultBean.getCode());
                Log.d("PrivatePolicyUtils", "autoUploadRecord operationType =" + operationType);
                if (0 == policySdkResultBean.getCode()) {
                    Log.d("PrivatePolicyUtils", "autoUploadRecord Success");
                } else {
                    Log.d("PrivatePolicyUtils", "autoUploadRecord fail");
                }
                if ("0".equals(operationType)) {
                    activity.finishAffinity();
                }
            }
        });
    }

    /**
     * Reports only one case to the callback: a check that returns code 0 and says the policy is
     * not the newest, passing the SDK's regrant flag as isForce. A failed check, an up-to-date
     * policy or a null callback leads to no call.
     */
    private static void checkNewestPolicy(Activity activity, String language, String type, final RegrantCallback callback) {
        PolicySdk.checkNewestPolicy(activity, true, language, type, new PolicySdk.PolicySdkCallback() {
            public void getResult(PolicySdkResultBean policySdkResultBean) {
                if (policySdkResultBean.getCode() == 0 && !policySdkResultBean.getPolicyNewest() && callback != null) {
                    callback.onRegrant(policySdkResultBean.getPolicyRegrantFlag());
                }
            }
        });
    }

    public static void checkPolicyUpdate(Activity activity, RegrantCallback callback) {
        // Exceptions thrown here, for example while reading the language, are logged and not
        // rethrown.
        try {
            checkNewestPolicy(activity, PolicySdkToolsUtils.Companion.getLanguage(), "pp", callback);
        } catch (Exception e) {
            Log.d("PrivatePolicyUtils", "get New Policy Failed");
        }
    }

    /**
     * Each type is checked with a null callback, so outdated results are not delivered to any
     * caller from here.
     */
    public static void checkAllPolicies(Activity activity) {
        String language = PolicySdkToolsUtils.Companion.getLanguage();
        for (String policyType : policyTypes) {
            checkNewestPolicy(activity, language, policyType, null);
        }
    }

    public static void initSdk(Context context) {
        // Keys are policy types and values are local asset URLs for those policies, handed to
        // initSDK together with the app credentials.
        HashMap<String, String> libMap = new HashMap<>();
        libMap.put("pp", "file:////android_asset/pp_0.html");
        libMap.put("pcpi", "file:////android_asset/pcpi_0.html");

        PolicySdk.initSDK(context, "YOUR_APP_ID", "YOUR_APP_KEY", "12.0.12", libMap);
    }

    public static boolean isBasicMode() {
        return basicMode;
    }

    public static void openPolicy(Context context, String policyType, String language) {
        PolicySdk.openPolicyByMethod(context, true, language, policyType);
    }

    /**
     * Unlike openPolicy, the language comes from the SDK tools rather than the caller, and the
     * last argument is null.
     */
    public static void openOnlinePolicy(Context context, String policyType, String source) {
        PolicySdk.getOnlinePolicyMethod(context, PolicySdkToolsUtils.Companion.getLanguage(), policyType, source, true, null);
    }

    public static void setBasicMode(boolean basicMode) {
        PrivacyPolicyUtils.basicMode = basicMode;
    }

    /**
     * Shows the SDK's regrant dialog for the "pp" policy, with the app and policy names taken from
     * string resources. Any exception while building or showing it is printed and swallowed, so
     * the caller gets no signal of failure.
     */
    public static void showRegrantDialog(final Activity activity, final SharedPreferences preferences) {
        try {
            String appName = activity.getString(R.string.app_name);
            String policyName = activity.getString(R.string.policy_name);
            Dialog dialog = PolicySdk.showReGrantDialog(activity, false, "", true, true, appName, policyName, "pp", new PermissionDialogBuilder.OnPermissionClickListener() {
                public void onPermissionClick(DialogInterface dialog, boolean trigger, boolean isPositive) {
                    String[] types = {"pp"};
                    SharedPreferences.Editor editor = preferences.edit();
                    // Both answers leave basic mode. Accepting stores true and uploads with type
                    // "2", which leaves the activity open. Declining stores false and closes the
                    // task. apply() writes to disk asynchronously.
                    if (isPositive) {
                        setBasicMode(false);
                        editor.putBoolean("toolbox_permission", true);
                        editor.apply();
                        uploadRecord(types, "", "2", activity);
                    } else {
                        setBasicMode(false);
                        editor.putBoolean("toolbox_permission", false);
                        editor.apply();
                        activity.finishAffinity();
                    }
                }
            });
            // The SDK may return null or an already visible dialog; show() is called only when
            // neither is the case.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
