package app.update;

import com.meizu.update.UpdateInfo;

/**
 * Result of an update check: code 0 means the check ran (info.mExistsUpdate tells whether a newer
 * version is offered); 1 and 2 mean it did not.
 */
public interface UpdateCheckCallback {
    void onCheckEnd(int resultCode, UpdateInfo info);
}
