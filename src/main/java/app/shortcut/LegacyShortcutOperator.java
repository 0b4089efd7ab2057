/*
 * Handles home-screen shortcuts through launcher broadcasts and the launcher's favorites provider.
 * add and remove broadcast install and uninstall intents that carry the shortcut title and its
 * launch intent. exists queries the favorites table instead. getHomePackage finds the default home
 * app so broadcasts can be aimed at it. When nothing resolves, or the match is the "android"
 * package, the broadcast is sent without a target package.
 */
package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.meizu.flyme.toolbox.util.shortcut.Shortcut;

public class LegacyShortcutOperator implements ShortcutOperator {
  public LegacyShortcutOperator() {
  }

  /**
   * Returns "" rather than null when no usable home package is found; callers test it with
   * TextUtils.isEmpty.
   */
  private static String getHomePackage(Context context) {
    ResolveInfo homeInfo = context.getPackageManager().resolveActivity((new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.HOME"), 0);
    if (homeInfo != null) {
      ActivityInfo activityInfo = homeInfo.activityInfo;
      if (activityInfo != null && !TextUtils.equals(activityInfo.packageName, "android")) {
        return homeInfo.activityInfo.packageName;
      }
    }
    return "";
  }

  /**
   * Uses the launcher-specific install action from API 26 (O) on, and the generic launcher action
   * on older releases.
   */
  private static String getInstallAction() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return "com.meizu.flyme.launcher.action.INSTALL_SHORTCUT";
    } else {
      return "com.android.launcher.action.INSTALL_SHORTCUT";
    }
  }

  private static Uri getFavoritesUri(Context context) {
    StringBuilder builder = new StringBuilder();
    builder.append("content://");
    builder.append(isEasyMode(context) ? "com.meizu.flyme.easylauncher.settings" : "com.meizu.flyme.launcher.settings");
    builder.append("/favorites?notify=true");
    return Uri.parse(builder.toString());
  }

  private static boolean isEasyMode(Context context) {
    // Easy mode counts as on only when the system setting equals 1; a missing setting reads as 0.
    return Settings.System.getInt(context.getContentResolver(), "mz_easy_mode", 0) == 1;
  }

  @Override
  public void remove(Context context, Shortcut shortcutModel) {
    Intent intent = shortcutModel.createLauncherIntent(context);
    Intent uninstallIntent = new Intent("com.meizu.flyme.launcher.action.UNINSTALL_SHORTCUT");
    uninstallIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutModel.title);
    uninstallIntent.putExtra("android.intent.extra.shortcut.INTENT", intent);
    String pkgName = getHomePackage(context);
    if (!TextUtils.isEmpty(pkgName)) {
      uninstallIntent.setPackage(pkgName);
    }

    context.sendBroadcast(uninstallIntent);
  }

  @Override
  public void add(Context context, Shortcut shortcutModel) {
    Intent shortcutIntent = shortcutModel.createLauncherIntent(context);
    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, shortcutModel.iconRes);
    Intent addIntent = new Intent(getInstallAction());
    addIntent.putExtra("duplicate", false);
    addIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutModel.title);
    addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource);
    addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
    String pkgName = getHomePackage(context);
    if (!TextUtils.isEmpty(pkgName)) {
      addIntent.setPackage(pkgName);
    }

    context.sendBroadcast(addIntent);
  }

  @Override
  public boolean exists(Context context, Shortcut shortcutModel) {
    // Stays false unless the query succeeds and returns at least one row; any exception is
    // swallowed and also gives false.
    boolean exit = false;

    try {
      // Matches rows by exact title and by an intent string that contains this app's component; a
      // null cursor counts as not found.
      Cursor cursor = context.getContentResolver().query(getFavoritesUri(context), null, "title=? AND intent like '%component=com.meizu.flyme.toolbox%'", new String[]{shortcutModel.title}, null);
      boolean found = cursor != null && cursor.getCount() > 0;
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
      exit = found;
    } catch (Exception e) {
    }

    return exit;
  }
}
