// Stand-in for the Parcelable.Creator of the old Meizu usage-stats SDK (com.meizu.statsapp, not
// served by any registry): it rebuilds an event from a Parcel through the event's Parcel constructor.
package com.meizu.statsapp;

import android.os.Parcel;
import android.os.Parcelable;

class EventCreator implements Parcelable.Creator<UsageStatsProxy$Event> {
    @Override
    public UsageStatsProxy$Event createFromParcel(Parcel in) {
        return new UsageStatsProxy$Event(in);
    }

    @Override
    public UsageStatsProxy$Event[] newArray(int size) {
        return new UsageStatsProxy$Event[size];
    }
}
