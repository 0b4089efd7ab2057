/*
 * Entry point for shortcut handling. It picks the pinned-shortcut operator from API 29 (Q) on and
 * the legacy broadcast operator below that, then forwards add, remove and exists to it with the
 * application context. getShortcut turns a page tag into a Shortcut carrying its activity class,
 * localized title and icon. operateShortcutList applies add and delete batches. On API 29 and up
 * it hands both lists to ShortCutService as a foreground service; otherwise it runs them inline
 * through the operator.
 */
package app.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.activity.CoinVideoActivity;
import com.meizu.flyme.toolbox.activity.CompassActivity;
import com.meizu.flyme.toolbox.activity.DecibelActivity;
import com.meizu.flyme.toolbox.activity.LevelActivity;
import com.meizu.flyme.toolbox.activity.MagnifierActivity;
import com.meizu.flyme.toolbox.activity.RulerActivity;
import com.meizu.flyme.toolbox.bizcore.flashlight.FlashLightActivity;
import com.meizu.flyme.toolbox.bizcore.mirror.MirrorNewActivity;
import com.meizu.flyme.toolbox.heart.HeartActivity;
import com.meizu.flyme.toolbox.util.shortcut.ShortCutService;
import com.meizu.flyme.toolbox.util.shortcut.Shortcut;

import app.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ShortcutProvider {
  private Context context;
  private ShortcutOperator operator;

  public ShortcutProvider(Context context) {
    // Keeps the application context rather than the caller's, so the provider can outlive the
    // activity that built it.
    this.context = context.getApplicationContext();
    // Chosen once per provider, so every later call on this instance uses the same operator.
    this.operator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new PinnedShortcutOperator() : new LegacyShortcutOperator();
  }

  public void addShortcut(Shortcut shortcutModel) {
    this.operator.add(this.context, shortcutModel);
  }

  public Shortcut getShortcut(String pageTag) {
    DeviceUtils.isProductInternational();
    // Icon stays -1 only for unknown tags; each known case sets it.
    int shortcutIconRes = -1;
    String targetClass;
    int shortcutNameRes;

    // A null pageTag throws NullPointerException here, since a string switch calls hashCode on its
    // argument.
    switch(pageTag) {
      case "magnifier":
        targetClass = MagnifierActivity.class.getName();
        shortcutNameRes = R.string.magnifier;
        shortcutIconRes = R.drawable.magnifier_shortcut;
        break;
      case "mirror":
        targetClass = MirrorNewActivity.class.getName();
        shortcutNameRes = R.string.mirror;
        shortcutIconRes = R.drawable.mirror_shortcut;
        break;
      case "random":
        targetClass = CoinVideoActivity.class.getName();
        shortcutNameRes = R.string.random;
        shortcutIconRes = R.drawable.random_shortcut;
        break;
      case "heart":
        targetClass = HeartActivity.class.getName();
        shortcutNameRes = R.string.heart;
        shortcutIconRes = R.drawable.heart_shortcut;
        break;
      case "level":
        targetClass = LevelActivity.class.getName();
        shortcutNameRes = R.string.level;
        shortcutIconRes = R.drawable.lever_shortcut;
        break;
      case "ruler":
        targetClass = RulerActivity.class.getName();
        shortcutNameRes = R.string.ruler;
        shortcutIconRes = R.drawable.ruler_shortcut;
        break;
      case "torch":
        targetClass = FlashLightActivity.class.getName();
        shortcutNameRes = R.string.torch;
        shortcutIconRes = R.drawable.torch_shortcut;
        break;
      case "compass":
        targetClass = CompassActivity.class.getName();
        shortcutNameRes = R.string.compass;
        shortcutIconRes = R.drawable.compass_shortcut;
        break;
      case "decibel":
        targetClass = DecibelActivity.class.getName();
        shortcutNameRes = R.string.decibel;
        shortcutIconRes = R.drawable.decibel_shortcut;
        break;
      // For an unknown tag the name resource is -1, so getString below throws
      // Resources.NotFoundException and no Shortcut is built.
      default:
        targetClass = null;
        shortcutNameRes = -1;
        break;
    }

    // Example: "ruler" yields a Shortcut with R.drawable.ruler_shortcut, the localized ruler
    // string, RulerActivity's class name and the tag "ruler".
    return new Shortcut(shortcutIconRes, this.context.getString(shortcutNameRes), targetClass, pageTag);
  }

  public void removeShortcut(Shortcut shortcutModel) {
    this.operator.remove(this.context, shortcutModel);
  }

  @TargetApi(Build.VERSION_CODES.Q)
  public void operateShortcutList(ArrayList<Shortcut> addShortcutList, ArrayList<Shortcut> deleteShortcutList) {
    Log.i("ShortcutProvider", "operateShortcutList addShortcutList " + addShortcutList + " deleteShortcutList : " + deleteShortcutList);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Both lists travel as parcelable extras; a foreground service must call startForeground
      // soon after starting, or the system stops it.
      Intent intent = new Intent(this.context, ShortCutService.class);
      intent.putParcelableArrayListExtra("add_shortcut_list", addShortcutList);
      intent.putParcelableArrayListExtra("delete_shortcut_list", deleteShortcutList);
      this.context.startForegroundService(intent);
    } else {
      // Adds run before removals, so a shortcut in both lists ends up removed. A null list stops
      // the rest; a failing shortcut is printed and the next one is tried.
      try {
        Iterator iterator = addShortcutList.iterator();

        Shortcut shortcutModel;
        while(iterator.hasNext()) {
          shortcutModel = (Shortcut)iterator.next();
          try {
            this.addShortcut(shortcutModel);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        iterator = deleteShortcutList.iterator();

        while(iterator.hasNext()) {
          shortcutModel = (Shortcut)iterator.next();
          try {
            this.removeShortcut(shortcutModel);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public boolean exists(Shortcut model) {
    // The meaning follows the operator: an id lookup among pinned shortcuts on API 29 and up, and
    // a title query on the favorites provider below that.
    return this.operator.exists(this.context, model);
  }
}
