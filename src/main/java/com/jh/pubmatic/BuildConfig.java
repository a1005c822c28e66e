package com.jh.pubmatic;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fill.up.the.frigde.organization.games";
    public static final String BUILD_TYPE = "release";
}
