package com.melrelix.flashlight;

/**
 * Automatic returns a  flag that indicates whether the library project is being built
 * in debug mode or release mode.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
