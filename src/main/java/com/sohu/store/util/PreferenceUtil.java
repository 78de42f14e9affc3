/*
 * Wraps the app's default SharedPreferences for typed reads and writes, with static shortcuts that
 * build a new wrapper on each call. Each put opens its own editor, so it writes one key. The plain
 * puts block on commit. The Asyn ones return before the disk write, though later reads in this
 * process already see the new value.
 */
package com.sohu.store.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences. The put methods commit at once; the "Asyn" ones apply in
 * the background.
 */
public final class PreferenceUtil {

    private final SharedPreferences mPrefs;

    private PreferenceUtil(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The framework caches the preferences, so an instance is cheap and holds no state of its own.
     */
    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context);
    }

    public String getSharedString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public int getSharedInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public long getSharedLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public void putSharedString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public void putSharedStringAsyn(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void putSharedInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public void putSharedLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public void putSharedLongAsyn(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void putSharedBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * All keys go through one editor, so they are removed in a single commit. An empty array still
     * commits and changes nothing.
     */
    public void removeShare(String... keys) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    public static String getString(Context context, String key, String def) {
        return getInstance(context).getSharedString(key, def);
    }

    public static void putStringAsyn(Context context, String key, String value) {
        getInstance(context).putSharedStringAsyn(key, value);
    }

    /**
     * Uses mPrefs directly and applies in the background, where removeShare would block on commit.
     */
    public static void removeAsyn(Context context, String key) {
        getInstance(context).mPrefs.edit().remove(key).apply();
    }
}
