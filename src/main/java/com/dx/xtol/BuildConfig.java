package com.dx.xtol;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
