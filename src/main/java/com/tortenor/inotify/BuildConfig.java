package com.tortenor.inotify;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
