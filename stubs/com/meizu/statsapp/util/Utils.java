// Stand-in for the string helper of the old Meizu usage-stats SDK (com.meizu.statsapp, not served
// by any registry): a null or zero-length string is empty.
package com.meizu.statsapp.util;

public class Utils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
