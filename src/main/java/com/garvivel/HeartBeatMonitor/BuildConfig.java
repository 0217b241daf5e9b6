package com.garvivel.HeartBeatMonitor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
