/*
 * Stores, for each player, how many times the Channel Connect content was exposed and the day it
 * was last exposed. The data lives in a WebViewPreference store opened with CONFIG. Every key is a
 * base key plus "." plus the player id, so players on the same device keep separate values.
 * addExposedCount reads the stored count and writes it back plus one. saveExposeDate records
 * today's date as an eight-digit string.
 */
package com.zalvovan.uiview.contents.internal.channelconnect;

import android.content.Context;

import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ChannelConnectPreference {
    private static final String KEY_EXPOSED_COUNT = "ZalvovanS.ChannelConnect.ExposedCount";
    private static final String KEY_EXPOSED_DATE = "ZalvovanS.ChannelConnect.ExposedDate";
    public static final ChannelConnectPreference INSTANCE = new ChannelConnectPreference();
    /**
     * Every accessor opens the store with this config, so all counts and dates share the one named
     * store.
     */
    private static final WebViewPreference.Config CONFIG = new WebViewPreference.Config("ZalvovanS.ChannelConnect", null);

    private ChannelConnectPreference() { }

    public final int getExposedCount(Context context, String playerID) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(playerID, "playerID");
        WebViewPreference webViewPreference = get(context);
        // Key per player: playerID "p1" gives "ZalvovanS.ChannelConnect.ExposedCount.p1". Returns
        // 0 when nothing has been stored yet.
        String key = "ZalvovanS.ChannelConnect.ExposedCount." + playerID;
        return webViewPreference.get(key, 0);
    }

    public final String getExposedDate(Context context, String playerID) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(playerID, "playerID");
        WebViewPreference webViewPreference = get(context);
        String key = "ZalvovanS.ChannelConnect.ExposedDate." + playerID;
        // Returns "" when nothing has been saved yet; otherwise it returns the yyyyMMdd string
        // written by saveExposeDate.
        return webViewPreference.get(key, "");
    }

    public final void addExposedCount(Context context, String playerID) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(playerID, "playerID");
        // Writes the stored count plus one, so the first call for a new player writes 1.
        saveExposedCount(context, playerID, getExposedCount(context, playerID) + 1);
    }

    public final void saveExposedCount(Context context, String playerID, int count) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(playerID, "playerID");
        WebViewPreference webViewPreference = get(context);
        String key = "ZalvovanS.ChannelConnect.ExposedCount." + playerID;
        // Overwrites any earlier count, so saving 0 resets the player's count.
        webViewPreference.put(key, count);
    }

    public final void saveExposeDate(Context context, String playerID) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(playerID, "playerID");
        // Locale.US keeps the digits ASCII on any device locale, and the date follows the device's
        // default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String today = simpleDateFormat.format(new Date());
        WebViewPreference webViewPreference = get(context);
        String key = "ZalvovanS.ChannelConnect.ExposedDate." + playerID;
        Intrinsics.checkNotNullExpressionValue(today, "it");
        webViewPreference.put(key, today);
    }

    public final WebViewPreference get(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Every read and write goes through this method, so all of them use CONFIG.
        return WebViewPreference.Companion.with(context, CONFIG);
    }

    public final WebViewPreference.Config getCONFIG() {
        return CONFIG;
    }

}
