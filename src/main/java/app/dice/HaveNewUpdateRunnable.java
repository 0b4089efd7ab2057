/*
 * Runs on the UI thread when an update check finds a new version. It sets the update summary to
 * the have-new text, then opens the update dialog with that update info on the fragment's
 * activity.
 */
package app.dice;

import com.meizu.flyme.toolbox.R;
import com.meizu.update.UpdateInfo;

import app.update.UpdateManager;

class HaveNewUpdateRunnable implements Runnable {
   final UpdateCheckListener updateCheckListener;
   final UpdateInfo updateInfo;

   HaveNewUpdateRunnable(UpdateCheckListener updateCheckListener, UpdateInfo updateInfo) {
      this.updateCheckListener = updateCheckListener;
      this.updateInfo = updateInfo;
   }

   @Override
   public void run() {
      updateCheckListener.settingsFragment.setUpdateSummaryRes(R.string.settings_category_check_update_have_new);
      UpdateManager.showUpdateDialog(updateCheckListener.settingsFragment.getActivity(), this.updateInfo);
   }
}
