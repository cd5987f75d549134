package com.quavoto.ghongcarpente0308;

public final class BuildConfig {
    public final static boolean LOGS_ON = false;
    public final static boolean DEBUG = false;
}
