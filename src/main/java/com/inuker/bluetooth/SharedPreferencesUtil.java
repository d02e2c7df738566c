/*
 * Two static helpers over SharedPreferences: queryBooleanValue reads a flag with false as the
 * default, and keepShared writes one with apply, which updates memory at once and saves in the
 * background.
 */
package com.inuker.bluetooth;

import android.content.SharedPreferences;

/**
 * Boolean flags kept in the app's preferences; an unset flag reads false.
 */
public class SharedPreferencesUtil {

    public static boolean queryBooleanValue(SharedPreferences sharedPreferences, String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public static void keepShared(SharedPreferences sharedPreferences, String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
