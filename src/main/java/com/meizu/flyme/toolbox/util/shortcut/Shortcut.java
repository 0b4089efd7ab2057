/*
 * Parcelable record of one shortcut: an icon resource, a title, an activity class name held in
 * action, and an id. ShortCutService receives these in its intent lists. Besides being parcelled,
 * each record builds explicit intents that open the activity named by action inside this app's
 * package.
 */
package com.meizu.flyme.toolbox.util.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.meizu.flyme.toolbox.activity.ToolBoxActivity;

public class Shortcut implements Parcelable {
    /**
     * Rebuilds instances when a list extra is read back, by way of the Parcel constructor below.
     */
    public static final Parcelable.Creator<Shortcut> CREATOR = new Parcelable.Creator<Shortcut>(){
        @Override
        public Shortcut createFromParcel(Parcel in) {
            return new Shortcut(in);
        }

        @Override
        public Shortcut[] newArray(int size) {
            return new Shortcut[size];
        }
    };
    @DrawableRes
    public int iconRes;
    public String title;
    public String action;
    public String id;

    public Shortcut(int iconRes, @NonNull String title, @NonNull String action, @NonNull String id) {
        this.iconRes = iconRes;
        this.title = title;
        this.action = action;
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Intent createLauncherIntent(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // action is treated as a fully qualified class name inside the caller's own package.
        intent.setClassName(context.getPackageName(), this.action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Returns a two-intent back stack: ToolBoxActivity first, then the activity named by action
     * with duplicate set to false. For the id torch, the first intent keeps the existing task and
     * the second carries REORDER_TO_FRONT. For any other id, the first intent clears the task
     * instead.
     */
    public Intent[] createShortcutIntents(Context context) {
        return "torch".equals(this.id)?new Intent[]{(new Intent("android.intent.action.MAIN")).setClass(context, ToolBoxActivity.class).addCategory("android.intent.category.LAUNCHER"), (new Intent("android.intent.category.DEFAULT")).setClassName(context.getPackageName(), this.action).putExtra("duplicate", false).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)}:new Intent[]{(new Intent("android.intent.action.MAIN")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setClass(context, ToolBoxActivity.class).addCategory("android.intent.category.LAUNCHER"), (new Intent("android.intent.category.DEFAULT")).setClassName(context.getPackageName(), this.action).putExtra("duplicate", false)};
    }

    @Override
    public String toString() {
        return "Shortcut{mIconRes=" + this.iconRes + ", mTitle=\'" + this.title + '\'' + ", mAction=\'" + this.action + '\'' + ", mId=\'" + this.id + '\'' + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor, which reads the same four values in
        // the same sequence.
        dest.writeInt(this.iconRes);
        dest.writeString(this.title);
        dest.writeString(this.action);
        dest.writeString(this.id);
    }

    public Shortcut(Parcel in) {
        this.iconRes = in.readInt();
        this.title = in.readString();
        this.action = in.readString();
        this.id = in.readString();
    }
}
