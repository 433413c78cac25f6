package com.evteren;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
