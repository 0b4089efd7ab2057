package com.meizu.flyme.toolbox.util.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sent by the launcher through the pin request's callback once a shortcut is pinned.
 */
public class ShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ShortcutOperateForQ", "shortcut pinned");
    }
}
