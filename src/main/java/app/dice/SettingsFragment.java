/*
 * Builds the settings screen: a shortcut switch for each tool, an update check entry, a privacy
 * policy page and a record-number link. Each resume rebuilds the shortcut list and resets every
 * switch's status_changed extra. Toggling a switch flips that extra, and onStop sends the net
 * changes to the shortcut provider in one call. An update check goes through the permission dialog
 * unless the stored flag is set, then hands an UpdateCheckListener to the update manager. That
 * listener's runnables write the update summary and post to updateHandler to restore the default.
 */
package app.dice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.PrivatePolicySettingActivity;
import com.meizu.flyme.toolbox.util.shortcut.Shortcut;

import app.device.AnalyticsTracker;
import app.device.DarkModeUtils;
import app.device.DeviceUtils;

import app.shortcut.ShortcutProvider;

import app.update.UpdateManager;

import flyme.support.v7.app.PermissionDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
   public static String KEY_CHECK_UPDATE = "settings_check_update";
   public static String KEY_PRIVACY_POLICY = "settings_privacy_policy";
   public static String KEY_RECORD_NUMBER = "settings_record_number";
   private ShortcutProvider shortcutManager;
   /**
    * Holds the switches kept on screen at the last resume, in the order added. Removed switches
    * are left out, so they are never applied or themed.
    */
   private ArrayList<SwitchPreference> shortcutPreferences;
   private Preference updatePreference;
   /**
    * Receives message 0 from the update runnables; any message restores the default summary.
    */
   Handler updateHandler;
   /**
    * True once the privacy page is opened, until the next onResume; read through getPrivacyOpened.
    */
   private boolean privacyOpened;

   /**
    * The checked state comes from whether the provider already has the shortcut. The shortcut is
    * stored in the extras for onStop, and status_changed starts false so an untouched switch is
    * not applied.
    */
   private void initShortcutPreference(SwitchPreference preference, String shortcutId) {
      Shortcut shortcut = this.shortcutManager.getShortcut(shortcutId);
      preference.setChecked(this.shortcutManager.exists(shortcut));
      preference.getExtras().putParcelable("shortcut", shortcut);
      preference.getExtras().putBoolean("status_changed", false);
      preference.setOnPreferenceChangeListener(this);
   }

   /**
    * Shows the getting summary before the check starts. showToast becomes the listener's
    * user-started flag, which decides whether the newest-version text stays for 3 s.
    */
   private void checkForUpdate(boolean showToast) {
      this.setUpdateSummaryRes(R.string.settings_category_check_update_get);
      UpdateManager.checkForUpdate(this.getActivity(), new UpdateCheckListener(this, showToast));
   }

   /**
    * The summary is the summary text with a fixed version string appended, set on each resume. For
    * a virtual machine user the entry is removed from category_other, but the field keeps it, so
    * later summary writes still reach it.
    */
   private void initUpdatePreference() {
      boolean isVirtualMachine = DeviceUtils.isVirtualMachineUser(this.getContext());
      PreferenceGroup other = (PreferenceGroup)this.findPreference("category_other");
      this.updatePreference = findPreference(KEY_CHECK_UPDATE);
      String oldText = this.getActivity().getString(R.string.settings_category_check_update_summary);
      this.setUpdateSummary(oldText + "12.0.12");
      if(isVirtualMachine && this.updatePreference != null) {
         other.removePreference(this.updatePreference);
      }

   }

   /**
    * Removes the switch or registers it. A missing group or switch is skipped and stays untracked.
    */
   private void setupPreference(PreferenceGroup group, SwitchPreference preference, String key, boolean need2remove) {
      if(group != null && preference != null) {
         if(need2remove) {
            group.removePreference(preference);
         } else {
            this.initShortcutPreference(preference, key);
            this.shortcutPreferences.add(preference);
         }
      }

   }

   /**
    * Builds a fresh list on each call. Torch and compass always stay; the others are removed for a
    * virtual machine user, and heart is also removed when isFingerprintHbd is false.
    */
   private void initPreferences() {
      this.shortcutPreferences = new ArrayList<>();
      boolean isVirtualMachine = DeviceUtils.isVirtualMachineUser(this.getContext());
      PreferenceGroup group = (PreferenceGroup)this.findPreference("category");
      boolean need2remove = isVirtualMachine;
      SwitchPreference preference = (SwitchPreference)this.findPreference("magnifier");
      this.setupPreference(group, preference, "magnifier", need2remove);
      need2remove = false;
      preference = (SwitchPreference)this.findPreference("torch");
      this.setupPreference(group, preference, "torch", need2remove);
      need2remove = false;
      preference = (SwitchPreference)this.findPreference("compass");
      this.setupPreference(group, preference, "compass", need2remove);
      need2remove = isVirtualMachine;
      preference = (SwitchPreference)this.findPreference("level");
      this.setupPreference(group, preference, "level", need2remove);
      need2remove = isVirtualMachine;
      preference = (SwitchPreference)this.findPreference("mirror");
      this.setupPreference(group, preference, "mirror", need2remove);
      need2remove = isVirtualMachine;
      preference = (SwitchPreference)this.findPreference("ruler");
      this.setupPreference(group, preference, "ruler", need2remove);
      need2remove = isVirtualMachine;
      preference = (SwitchPreference)this.findPreference("random");
      this.setupPreference(group, preference, "random", need2remove);
      need2remove = isVirtualMachine;
      preference = (SwitchPreference)this.findPreference("decibel");
      this.setupPreference(group, preference, "decibel", need2remove);
      need2remove = isVirtualMachine || !DeviceUtils.isFingerprintHbd();
      preference = (SwitchPreference)this.findPreference("heart");
      this.setupPreference(group, preference, "heart", need2remove);
   }

   /**
    * UpdateCheckListener checks this before posting to the UI thread, since a check result can
    * arrive after the activity is gone.
    */
   final boolean isActivityAlive() {
      return this.getActivity() != null && !this.getActivity().isDestroyed() && !this.getActivity().isFinishing();
   }

   private boolean hasPermissionAccepted() {
      // Defaults to false, so until the flag is written the permission dialog comes before each
      // check.
      return this.getActivity().getSharedPreferences("toolbox_shared_prefs", Context.MODE_PRIVATE).getBoolean("toolbox_permission", false);
   }

   public static boolean isNightMode(Context ctx) {
      try {
         // Any exception gives false.
         return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
      } catch (Exception e) {
         Log.d("isNightMode", "get Current Mode Erro");
         return false;
      }
   }

   private void applyShortcutChanges() {
      if(this.shortcutPreferences != null) {
         ArrayList<Shortcut> enabledShortcuts = new ArrayList<>();
         ArrayList<Shortcut> disabledShortcuts = new ArrayList<>();
         // Only switches whose status_changed is true are sent. They are sorted into enabled or
         // disabled by their current checked state, and a switch with no stored shortcut is
         // skipped.
         Iterator shortcutIter = this.shortcutPreferences.iterator();

         while(true) {
            while(shortcutIter.hasNext()) {
               SwitchPreference preference = (SwitchPreference)shortcutIter.next();
               if(preference.getExtras().getBoolean("status_changed")) {
                  Shortcut shortcut = (Shortcut)preference.getExtras().getParcelable("shortcut");
                  if(shortcut != null) {
                     if(preference.isChecked()) {
                        enabledShortcuts.add(shortcut);
                     } else {
                        disabledShortcuts.add(shortcut);
                     }
                  }
               }
            }

            // The provider is called once with both lists, and not at all when nothing changed.
            if(!enabledShortcuts.isEmpty() || !disabledShortcuts.isEmpty()) {
               this.shortcutManager.operateShortcutList(enabledShortcuts, disabledShortcuts);
            }

            return;
         }
      }

   }

   private void openIcpRecordPage() {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      intent.setData(Uri.parse("https://beian.miit.gov.cn"));
      this.startActivity(intent);
   }

   /**
    * Applies the same night flag to every switch in the list; it runs on resume and on
    * configuration changes.
    */
   private void applyNightMode(ArrayList<SwitchPreference> shortcutPreferenceList) {
      boolean isNightMode = isNightMode(this.getActivity());
      Iterator preferenceIter = shortcutPreferenceList.iterator();

      while(preferenceIter.hasNext()) {
         SwitchPreference shortcutPreference = (SwitchPreference)preferenceIter.next();
         shortcutPreference.f(isNightMode);
      }

   }

   private void showPermissionDialog() {
      String[] desc = new String[]{this.getString(R.string.permission_net)};
      String[] permission = new String[]{"android.permission.INTERNET"};
      Activity activity = this.getActivity();
      PermissionDialogBuilder builder = new PermissionDialogBuilder(activity, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
      builder.setAppName(this.getString(R.string.mz_permission_use_info));
      builder.setPermission(permission, desc);
      // Only an accept runs the check, with the user-started flag; a deny does nothing more.
      builder.setOnPermissionListener(new PermissionDialogBuilder.OnPermissionClickListener() {
         @Override
         public void onPermissionClick(DialogInterface dialog, boolean showDontAskAgainChecked, boolean accept) {
            AnalyticsTracker.getInstance(SettingsFragment.this.getActivity().getApplicationContext());
            if(accept) {
               SettingsFragment.this.checkForUpdate(true);
            }

         }
      });
      // Matches the dialog to the app's dark mode.
      if(DarkModeUtils.isDarkMode(activity.getApplicationContext())) {
         builder.setDark(true);
      }

      builder.setCustomNegativeButtonText(this.getString(R.string.mz_permission_deny));
      builder.create().show();
   }

   /**
    * Both summary setters do nothing before initUpdatePreference has found the entry.
    */
   final void setUpdateSummaryRes(int summary) {
      if(this.updatePreference != null) {
         this.updatePreference.setSummary(summary);
      }

   }

   private void setUpdateSummary(String summary) {
      if(this.updatePreference != null) {
         this.updatePreference.setSummary(summary);
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Re-themes the switches when the configuration, such as night mode, changes.
      if(this.shortcutPreferences.size() > 0) {
         this.applyNightMode(this.shortcutPreferences);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.addPreferencesFromResource(R.xml.settings_preference);
      // Created before any check can start from the screen, and holds the activity the fragment
      // has at creation.
      this.updateHandler = new UpdateHandler(this.getActivity());
   }

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Flips the flag instead of setting it, so it tracks whether the switch differs from its
      // state at resume. On, off, on leaves it false, and onStop skips that switch. Returning true
      // keeps the new value.
      boolean originalStatus = preference.getExtras().getBoolean("status_changed");
      preference.getExtras().putBoolean("status_changed", !originalStatus);
      return true;
   }

   @Override
   public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
      // An update check runs at once if permission is already stored; otherwise the permission
      // dialog asks first.
      if(KEY_CHECK_UPDATE.equals(preference.getKey())) {
         if(this.hasPermissionAccepted()) {
            this.checkForUpdate(true);
         } else {
            this.showPermissionDialog();
         }
      } else if(KEY_PRIVACY_POLICY.equals(preference.getKey())) {
         this.privacyOpened = true;
         Intent privatePolicySettingIntent = new Intent(this.getContext(), PrivatePolicySettingActivity.class);
         this.startActivity(privatePolicySettingIntent);
      } else if(KEY_RECORD_NUMBER.equals(preference.getKey())) {
         this.openIcpRecordPage();
         Log.d("SettingsFragment", " , KEY_RECORD_NUMBER");
      }

      return super.onPreferenceTreeClick(preferenceScreen, preference);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Order matters: the provider must exist before initPreferences reads shortcuts, and the
      // list must be built before applyNightMode walks it.
      this.privacyOpened = false;
      this.shortcutManager = new ShortcutProvider(this.getActivity());
      this.initPreferences();
      this.initUpdatePreference();
      this.applyNightMode(this.shortcutPreferences);
   }

   @Override
   public void onStop() {
      super.onStop();

      try {
         // Exceptions from applying shortcuts are printed and do not stop the fragment from
         // stopping.
         this.applyShortcutChanges();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public boolean getPrivacyOpened() {
      return this.privacyOpened;
   }

   @SuppressLint("HandlerLeak")
   private class UpdateHandler extends Handler {
      /**
       * The activity is held through a weak reference and checked on each message, since the
       * restore can run 3 s after the check ends.
       */
      WeakReference<Activity> activityRef;

      UpdateHandler(Activity activity) {
         this.activityRef = new WeakReference<>(activity);
      }

      // Restores the default update summary with the version number.
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         Activity activity = this.activityRef.get();
         if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            String oldText = activity.getString(R.string.settings_category_check_update_summary);
            SettingsFragment.this.setUpdateSummary(oldText + "12.0.12");
         }

      }
   }
}
