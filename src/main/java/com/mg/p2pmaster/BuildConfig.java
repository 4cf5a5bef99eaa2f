package com.mg.p2pmaster;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
