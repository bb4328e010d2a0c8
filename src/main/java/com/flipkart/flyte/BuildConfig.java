package com.flipkart.flyte;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
