/*
 * UI-thread step posted when result 0 brings no update. It acts like the runnable for results 1
 * and 2: newest-version summary, then the default after 3000 ms if the user started the check, or
 * the default at once if not.
 */
package app.dice;

import com.meizu.flyme.toolbox.R;

class NewestCheckRunnableAlt implements Runnable {
   final UpdateCheckListener updateCheckListener;

   NewestCheckRunnableAlt(UpdateCheckListener updateCheckListener) {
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
