// Stand-in for the vendor app-update SDK's result of a check.
package com.meizu.update;

public class UpdateInfo {
    public boolean mExistsUpdate;
    public String mVersionName;
}
