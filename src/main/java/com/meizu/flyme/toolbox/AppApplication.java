package com.meizu.flyme.toolbox;

import android.app.Application;

import ui.policy.PrivacyPolicyUtils;

/**
 * The application: keeps itself where the analytics tracker reads it and sets up the privacy
 * policy SDK with the bundled policy pages.
 */
public class AppApplication extends Application {
    public static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PrivacyPolicyUtils.initSdk(this);
    }
}
