/*
 * Handles shortcuts through the platform ShortcutManager on API 29 and up. add builds a
 * ShortcutInfo from the model's id, title, icon and intents. It then requests a pin, passing a
 * broadcast to ShortcutReceiver as the callback. exists checks the pinned shortcuts for one with
 * the same id. remove broadcasts the launcher's uninstall action, naming the shortcut by its
 * pinned short label when one is found. Exceptions from add and from the remove broadcast are
 * logged, not thrown.
 */
package app.shortcut;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.flyme.toolbox.util.shortcut.Shortcut;
import com.meizu.flyme.toolbox.util.shortcut.ShortcutReceiver;

import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.Q)
public class PinnedShortcutOperator implements ShortcutOperator {
  /**
   * Returns the short label of the pinned shortcut whose id equals shortId, or "" when none
   * matches or when below API 29.
   */
  private String getPinnedShortLabel(Context context, String shortId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Iterator iterator = context.getSystemService(ShortcutManager.class).getPinnedShortcuts().iterator();

      while(iterator.hasNext()) {
        ShortcutInfo shortcut = (ShortcutInfo)iterator.next();
        if (shortcut.getId().equals(shortId)) {
          return shortcut.getShortLabel().toString();
        }
      }
    }

    return "";
  }

  @Override
  public void remove(Context context, Shortcut shortcutModel) {
    Log.i("ShortcutOperateForQ", "deleteShortcut shortcut: " + shortcutModel);
    Intent shortcutIntent = shortcutModel.createLauncherIntent(context);
    String shortTitle = this.getPinnedShortLabel(context, shortcutModel.id);
    // Falls back to the model title when no pinned shortcut carries this id.
    if (TextUtils.equals(shortTitle, "")) {
      shortTitle = shortcutModel.title;
    }

    Intent broadcastIntent = new Intent("com.meizu.flyme.launcher.action.UNINSTALL_SHORTCUT");
    // Always aimed at the launcher package itself, unlike the legacy operator, which asks the
    // package manager for the home app.
    broadcastIntent.setPackage("com.meizu.flyme.launcher");
    broadcastIntent.putExtra("android.intent.extra.shortcut.NAME", shortTitle);
    broadcastIntent.putExtra("shortcut_id", shortcutModel.id);
    broadcastIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);

    try {
      context.sendBroadcast(broadcastIntent);
    } catch (Exception e) {
      Log.e("ShortcutOperateForQ", "remove short cut exception: " + e);
    }
  }

  @Override
  public void add(Context context, Shortcut shortcutModel) {
    Log.i("ShortcutOperateForQ", "addShortcut shortcut: " + shortcutModel);
    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

    try {
      Intent[] shortcutIntents = shortcutModel.createShortcutIntents(context);
      ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, shortcutModel.id).setShortLabel(shortcutModel.title).setIcon(Icon.createWithResource(context, shortcutModel.iconRes)).setIntents(shortcutIntents).build();
      // Every request uses code 0 and an equal receiver intent, so they all resolve to the same
      // PendingIntent.
      int requestCode = 0;
      PendingIntent shortcutCallbackIntent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From API 31 a PendingIntent must state its mutability.
        shortcutCallbackIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, ShortcutReceiver.class), PendingIntent.FLAG_IMMUTABLE);
      } else {
        shortcutCallbackIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, ShortcutReceiver.class), PendingIntent.FLAG_ONE_SHOT);
      }

      IntentSender intentSender = shortcutCallbackIntent.getIntentSender();
      // This only requests pinning; the IntentSender is sent once the shortcut is pinned, and any
      // exception thrown here is logged below.
      shortcutManager.requestPinShortcut(shortcutInfo, intentSender);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("ShortcutOperateForQ", "add short cut exception: " + e);
    }

  }

  @Override
  public boolean exists(Context context, Shortcut shortcutModel) {
    // Walks the pinned shortcuts until one has the model's id. It returns true on the first match,
    // and false once the iterator runs out, including for an empty list.
    Iterator iterator = context.getSystemService(ShortcutManager.class).getPinnedShortcuts().iterator();

    ShortcutInfo shortcut;
    do {
      if (!iterator.hasNext()) {
        return false;
      }

      shortcut = (ShortcutInfo)iterator.next();
    } while(!shortcut.getId().equals(shortcutModel.id));

    return true;
  }
}
