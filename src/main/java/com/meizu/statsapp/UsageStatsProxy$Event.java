/*
 * A Parcelable usage event that moves its fields across a Parcel. writeToParcel and the Parcel
 * constructor must use the same order: priority, name, type, timestamp, sessionId, packageName,
 * page, properties, extra, duration, romVersion. Properties leave as text from getPropertiesString
 * and return as a JSONObject, or as null when the text is empty or not valid JSON. Null sessionId,
 * packageName and page are written as empty strings, so they come back as "" instead of null.
 */
package com.meizu.statsapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.meizu.statsapp.util.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class UsageStatsProxy$Event implements Parcelable {
    public static final Parcelable.Creator CREATOR = new EventCreator();
    private String name;
    private int type;
    private long timestamp;
    private String sessionId;
    private String packageName;
    private String page;
    /**
     * Holds any object on the sending side, such as a Map; after unparceling it is a JSONObject or
     * null.
     */
    private Object properties;
    private String romVersion;
    private int priority;
    private String extra;
    private long duration;

    public UsageStatsProxy$Event() {
    }

    public UsageStatsProxy$Event(String name, int type, long timestamp, String sessionId, String pkgName, String page, Object properties, String romVersion) {
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.packageName = pkgName;
        this.page = page;
        this.properties = properties;
        this.romVersion = romVersion;
    }

    /**
     * A null parcel leaves every field at its default.
     */
    public UsageStatsProxy$Event(Parcel in) {
        if (in != null) {
            this.priority = in.readInt();
            this.name = in.readString();
            this.type = in.readInt();
            this.timestamp = in.readLong();
            this.sessionId = in.readString();
            this.packageName = in.readString();
            this.page = in.readString();
            String value = in.readString();
            if (!Utils.isEmpty(value)) {
                try {
                    // Malformed JSON is only logged: properties stays null, and the fields after
                    // it are still read.
                    this.properties = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            this.extra = in.readString();
            this.duration = in.readLong();
            this.romVersion = in.readString();
        }

    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPage() {
        return this.page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public Object getProperties() {
        return this.properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }

    /**
     * A non-empty Map becomes one JSON object. For example, {value=abc} gives {"value":"abc"}. An
     * empty map or any other object uses toString, so an empty HashMap gives "{}". On any
     * exception, such as a key that is not a String, value is never assigned and "" is returned.
     */
    public String getPropertiesString() {
        String value = "";
        if (this.properties == null) {
            return value;
        } else {
            try {
                if (this.properties instanceof Map && ((Map)this.properties).size() > 0) {
                    Map map = (Map)this.properties;
                    JSONStringer stringer = new JSONStringer();
                    stringer.object();
                    Iterator iterator = map.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Entry entry = (Entry)iterator.next();
                        // Keys are cast to String. JSONStringer.value rejects NaN and infinite
                        // doubles with a JSONException, which ends in the catch below.
                        stringer.key((String)entry.getKey()).value(entry.getValue());
                    }

                    stringer.endObject();
                    value = stringer.toString();
                } else {
                    value = this.properties.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return value;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field; a mismatch shifts every
     * later read.
     */
    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeInt(this.priority);
            dest.writeString(this.name);
            dest.writeInt(this.type);
            dest.writeLong(this.timestamp);
            dest.writeString(this.sessionId == null ? "" : this.sessionId);
            dest.writeString(this.packageName == null ? "" : this.packageName);
            dest.writeString(this.page == null ? "" : this.page);
            // Null properties are written as "", which the reading side turns back into null.
            dest.writeString(this.properties == null ? "" : this.getPropertiesString());
            // extra and romVersion are written as they are and may be null.
            dest.writeString(this.extra);
            dest.writeLong(this.duration);
            dest.writeString(this.romVersion);
        }

    }

    /**
     * Leaves out timestamp, session, priority, extra, duration and romVersion.
     */
    public String toString() {
        return "{name=" + this.name + ", type=" + this.type + ", package=" + this.packageName + ", page=" + this.page + ", properties=" + this.properties + "}";
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getRomVersion() {
        return this.romVersion;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }
}
