package com.galnetro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
