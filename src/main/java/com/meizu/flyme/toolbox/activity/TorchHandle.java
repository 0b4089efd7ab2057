/*
 * Handles status messages from TorchActivity on the main thread, enabling or disabling its
 * controls, and decides what follows the end of SOS. It reaches the activity through a weak
 * reference and drops messages once the activity is gone.
 */
package com.meizu.flyme.toolbox.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class TorchHandle extends Handler {
    WeakReference mWeakReference = null;


    public TorchHandle(WeakReference weakReference) {
        mWeakReference = weakReference;
    }

    @Override
    public void handleMessage(Message msg) {
        TorchActivity activity = (TorchActivity) mWeakReference.get();
        if (activity == null) {
            return;
        }
        switch (msg.what) {
            case 10: // 手电筒已打开
                activity.enableSwitch(true);
                break;
            case 11: // 手电筒已关闭
                activity.enableSwitch(true);
                break;
            case 17: // 动画开始
                activity.enableSwitch(false);
                break;
            case 15: // SOS已打开
                activity.enableSwitch(true);
                if (activity.mIsNeedOpenSos)
                    activity.mIsNeedOpenSos = false;
                break;
            case 16: // 动画取消
                activity.enableSwitch(true);
                break;
            case 12: // SOS已关闭
                // At this point the worker has left its loop and set mMode to 1. Without mCloseAll
                // the steady light is reopened; otherwise the checkbox, mode, controls and wake
                // lock are reset and the flag cleared.
                activity.mSosThread = null;
                // 1: 手电筒模式, 0: 关闭
                if (!activity.mCloseAll && activity.mMode == 1) {
                    activity.openTorch();
                } else {
                    activity.mCloseAll = false;
                    activity.mSosCheckBox.setChecked(false);
                    activity.mMode = 0;
                    activity.enableSwitch(true);
                    activity.releaseWakeLock();
                }
        }
    }
}
