/*
 * Receives the end of an update check. While the settings fragment's activity is alive, it posts
 * one UI-thread runnable chosen by the result code, and its flag tells those runnables whether the
 * user started the check.
 */
package app.dice;

import com.meizu.update.UpdateInfo;

import app.update.UpdateCheckCallback;

class UpdateCheckListener implements UpdateCheckCallback {
   final SettingsFragment settingsFragment;
   final boolean userInitiated;

   UpdateCheckListener(SettingsFragment fragment, boolean initiatedByUser) {
      this.settingsFragment = fragment;
      this.userInitiated = initiatedByUser;
   }

   @Override
   public void onCheckEnd(int result, UpdateInfo updateInfo) {
      // Result 0 with mExistsUpdate true opens the dialog. Result 0 with null or no-update info,
      // and results 1 or 2, show the newest state. Any other code does nothing.
      switch(result) {
         case 0:
            if(updateInfo != null && updateInfo.mExistsUpdate) {
               if(this.settingsFragment.isActivityAlive()) {
                  this.settingsFragment.getActivity().runOnUiThread(new HaveNewUpdateRunnable(this, updateInfo));
               }
            } else if(this.settingsFragment.isActivityAlive()) {
               this.settingsFragment.getActivity().runOnUiThread(new NewestCheckRunnableAlt(this));
            }
            break;
         case 1:
         case 2:
            if(this.settingsFragment.isActivityAlive()) {
               this.settingsFragment.getActivity().runOnUiThread(new NewestCheckRunnable(this));
            }
            break;
      }
   }
}
