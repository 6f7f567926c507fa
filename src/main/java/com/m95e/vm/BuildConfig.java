package com.m95e.vm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
