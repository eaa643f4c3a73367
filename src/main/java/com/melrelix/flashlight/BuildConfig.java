package com.melrelix.flashlight;

/**
 * DEBUG tells whether the project is being built in debug mode or release mode.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
