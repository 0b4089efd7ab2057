/*
 * Declares the add, remove and exists operations on home-screen shortcuts, each given a Context.
 */
package app.shortcut;

import android.content.Context;

import com.meizu.flyme.toolbox.util.shortcut.Shortcut;

public interface ShortcutOperator {
  void remove(Context context, Shortcut shortcut);

  void add(Context context, Shortcut shortcut);

  boolean exists(Context context, Shortcut shortcut);
}
