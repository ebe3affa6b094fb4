/*
 * Keeps two persistent counters, game and platform log counts, plus a stored log version string,
 * in one private SharedPreferences file. The file is opened lazily by the first call that has a
 * Context. The counter methods read, update and commit inside a shared lock, so increments and the
 * read-and-clear in clearLogCount do not interleave. The version accessors do not take the lock.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LogDataManager {

    /**
     * Guards each counter read-modify-write so concurrent adds are not lost.
     */
    static final Object lock = new Object();
    
    /**
     * Cached after the first open, and reused whatever Context later calls pass.
     */
    private static SharedPreferences preferences = null;

    static void initPreferences(final Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("ZalvovanS.Log", Context.MODE_PRIVATE);
        }
    }

    public static void addGameLogCount(final Context context) {
        if (context == null)
            return;

        synchronized (lock) {
            initPreferences(context);
            
            // A missing key reads as 0, so the first add stores 1. commit writes synchronously
            // before the lock is released.
            int gameLogCount = preferences.getInt("ZalvovanS.GameLogCount", 0);
            
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ZalvovanS.GameLogCount", gameLogCount + 1);
            editor.commit();
        }
    }

    public static void addPlatformLogCount(final Context context) {
        if (context == null)
            return;

        synchronized (lock) {
            initPreferences(context);

            int platformLogCount = preferences.getInt("ZalvovanS.PlatformLogCount", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ZalvovanS.PlatformLogCount", platformLogCount + 1);
            editor.commit();
        }
    }

    /**
     * Returns the counts as they were and removes both keys in the same locked section, so an add
     * cannot land between the read and the clear. Afterwards both counts read as 0. A null Context
     * yields an empty map, not zeros.
     */
    public static Map<String, Integer> clearLogCount(final Context context) {
        Map<String, Integer> map = new HashMap<>();

        if (context == null)
            return map;

        synchronized (lock) {
            initPreferences(context);

            // log count
            int gameLogCount = preferences.getInt("ZalvovanS.GameLogCount", 0);
            int platformLogCount = preferences.getInt("ZalvovanS.PlatformLogCount", 0);

            map.put("gameLogCount", gameLogCount);
            map.put("platformLogCount", platformLogCount);

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("ZalvovanS.GameLogCount");
            editor.remove("ZalvovanS.PlatformLogCount");
            editor.commit();
        }

        return map;
    }

    /**
     * Same read as clearLogCount, but leaves the stored counts in place.
     */
    public static Map<String, Integer> getLogCount(final Context context) {
        Map<String, Integer> map = new HashMap<>();

        if (context == null)
            return map;

        synchronized (lock) {
            initPreferences(context);

            // log count
            int gameLogCount = preferences.getInt("ZalvovanS.GameLogCount", 0);
            int platformLogCount = preferences.getInt("ZalvovanS.PlatformLogCount", 0);

            map.put("gameLogCount", gameLogCount);
            map.put("platformLogCount", platformLogCount);
        }

        return map;
    }

    /**
     * Returns null for a null Context, and "1.0.0" when no version is stored, including after
     * setVersion with an empty value.
     */
    public static String getVersion(final Context context) {
        if (context == null)
            return null;

        initPreferences(context);

        return preferences.getString("ZalvovanS.LogVersion", "1.0.0");
    }

    public static void setVersion(final Context context, final String version) {
        if (context == null)
            return;

        initPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty version removes the key, so getVersion falls back to its default.
        if (TextUtils.isEmpty(version)) {
            editor.remove("ZalvovanS.LogVersion");
        } else {
            editor.putString("ZalvovanS.LogVersion", version);
        }
        editor.commit();
    }
}
