/*
 * UI-thread step posted for check results 1 or 2. A user-started check shows the newest-version
 * summary and has the fragment's handler restore the default after 3000 ms; otherwise the default
 * returns at once.
 */
package app.dice;

import com.meizu.flyme.toolbox.R;

class NewestCheckRunnable implements Runnable {
   final UpdateCheckListener updateCheckListener;

   NewestCheckRunnable(UpdateCheckListener updateCheckListener) {
      this.updateCheckListener = updateCheckListener;
   }

   @Override
   public void run() {
      if(updateCheckListener.userInitiated) {
         updateCheckListener.settingsFragment.setUpdateSummaryRes(R.string.settings_category_check_update_newest);
         updateCheckListener.settingsFragment.updateHandler.sendEmptyMessageDelayed(0, 3000L);
      } else {
         updateCheckListener.settingsFragment.updateHandler.sendEmptyMessage(0);
      }

   }
}
