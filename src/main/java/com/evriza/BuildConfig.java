package com.evriza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
