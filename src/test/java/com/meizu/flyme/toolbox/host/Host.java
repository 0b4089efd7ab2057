package com.meizu.flyme.toolbox.host;

/**
 * The host's part of the start: the devices and services the app finds on a phone, set up on
 * Robolectric's host.
 */
public final class Host {
    private Host() {
    }

    public static void setUp() {
    }
}
