/*
 * Keeps key-value settings in Android SharedPreferences files: the plain methods use the default
 * file, and the tagged methods use a file named by the tag. Each typed setter turns its value into
 * text with String.valueOf and goes through setString. Each typed getter reads that text back
 * through getString and parses it, so a key holds one string whatever type wrote it. Methods
 * without a Context, and calls with a null Context, use the application context from AppContext,
 * so AppContext.init must have run before them.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.ConfigIntParser;
import core.AppContext;

/**
 * The library's preferences: one default store, and stores named by a tag. Every value is kept as
 * text; a value read as another kind than it has gives the default.
 */
public class SharedPreferencesUtil {

    private static final String PREFS_NAME = "common_prefs";

    private static SharedPreferencesUtil instance;

    public static synchronized SharedPreferencesUtil getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesUtil();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context, String name) {
        return (context != null ? context : AppContext.getContext()).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defValue) {
        return prefs(context, PREFS_NAME).getString(key, defValue);
    }

    public void setString(Context context, String key, String value) {
        prefs(context, PREFS_NAME).edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return ConfigIntParser.parseInt(getString(null, key, null), defValue);
    }

    public void setInt(String key, int value) {
        setString(null, key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return ConfigIntParser.toBoolean(getString(null, key, null), defValue);
    }

    public void setBoolean(String key, boolean value) {
        setString(null, key, String.valueOf(value));
    }

    public long getLong(String key, long defValue) {
        return getLong(null, key, defValue);
    }

    public void setLong(String key, long value) {
        setLong(null, key, value);
    }

    /**
     * A missing key reads as null, and Long.parseLong(null) throws NumberFormatException, so an
     * absent key and unparsable text both give defValue: stored "12x" gives defValue, stored "12"
     * gives 12.
     */
    public long getLong(Context context, String key, long defValue) {
        try {
            return Long.parseLong(getString(context, key, null));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setLong(Context context, String key, long value) {
        setString(context, key, String.valueOf(value));
    }

    public String getStringWithTag(String tag, String key, String defValue) {
        return prefs(null, tag).getString(key, defValue);
    }

    public void setStringWithTag(String tag, String key, String value) {
        prefs(null, tag).edit().putString(key, value).apply();
    }
}
