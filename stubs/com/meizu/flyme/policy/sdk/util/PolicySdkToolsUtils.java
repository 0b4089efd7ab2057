// Stand-in for the vendor privacy-policy SDK's tools (a Kotlin class with a companion object).
package com.meizu.flyme.policy.sdk.util;

import java.util.Locale;

public class PolicySdkToolsUtils {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** The device language as the SDK sends it, e.g. "zh-CN". */
        public String getLanguage() {
            return Locale.getDefault().toLanguageTag();
        }
    }
}
