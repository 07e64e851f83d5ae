package com.tallavex.x220.main;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
