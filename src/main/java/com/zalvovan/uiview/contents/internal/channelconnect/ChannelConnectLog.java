/*
 * Queues two kinds of Channel Connect trace events on TraceLog, both under LOG_ID and told apart
 * by the event number passed to queueGameLog. A channel-link event carries the game code, channel
 * type and channel user id given by the caller. A close event carries the SDK client id as
 * GameCode and the caller's location number.
 */
package com.zalvovan.uiview.contents.internal.channelconnect;

import java.util.HashMap;

import zalvovan.session.SdkConfig;

import app.auth.TraceLog;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class ChannelConnectLog {
    private static final int LOG_ID = 102;
    public static final ChannelConnectLog INSTANCE = new ChannelConnectLog();

    private ChannelConnectLog() { }

    public final void sendChannelConnectedLog(String gameCode, String channelCode, String channelID) {
        HashMap data = MapsKt.hashMapOf(new Pair("GameCode", gameCode), new Pair("ActionChannelType", channelCode), new Pair("ActionChannelUserId", channelID));
        TraceLog.getInstance().queueGameLog(LOG_ID, 31, data);
    }

    public final void sendClosedLog(int location) {
        // The location is boxed as an Integer, so the map keeps it numeric rather than a string.
        HashMap data = MapsKt.hashMapOf(new Pair("GameCode", SdkConfig.getClientId()), new Pair("Location", Integer.valueOf(location)));
        TraceLog.getInstance().queueGameLog(LOG_ID, 30, data);
    }
}
