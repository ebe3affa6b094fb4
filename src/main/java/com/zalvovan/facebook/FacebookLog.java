/*
 * Packs social, deep-link and version events into small key-value maps and queues each one with
 * TraceLog.queueGameLog under a fixed pair of numeric codes. The methods share no state; they only
 * build the data and hand it to TraceLog.
 */
package com.zalvovan.facebook;

import java.util.HashMap;
import java.util.Map;

import zalvovan.session.SdkConfig;

import app.auth.TraceLog;

public class FacebookLog {
    /**
     * Unlike the other social events, the game code comes from SdkConfig.getClientId instead of a
     * parameter; the count is stored as given.
     */
    public static void inviteFriends(final int inviteFriendsCount, final String type, final String channelCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("Invite_CNT", inviteFriendsCount);
        data.put("GameCode", SdkConfig.getClientId());
        data.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 6, data);
    }

    public static void deleteInviters(final String gameCode, final String channelCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", gameCode);
        data.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 9, data);
    }

    /**
     * The two friend counts are stored as given under separate keys, next to the game and channel
     * codes.
     */
    public static void requestFriends(int jpLoginFriends, int jpUnloginFriends, final String gameCode, final String channelCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("PlayBuddy_CNT", jpLoginFriends);
        data.put("UnplayBuddy_CNT", jpUnloginFriends);
        data.put("GameCode", gameCode);
        data.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 1, data);
    }

    public static void requestInviters(final String gameCode, final String channelCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", gameCode);
        data.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 8, data);
    }

    public static void postStatusUpdate(final String gameCode, final String channelCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", gameCode);
        data.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 3, data);
    }

    public static void requestMyProfile(final String gameCode, final String channelCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", gameCode);
        data.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 7, data);
    }

    /**
     * The caller's map is queued unchanged, so its key names come from
     * FacebookImpl.sendDeepLinkLog.
     */
    public static void sendFacebookDeepLinkLog(Map<String, Object> data) {
        TraceLog.getInstance().queueGameLog(7777, 1, data);
    }

    /**
     * Uses lowercase keys, unlike the social events; FacebookImpl.signIn calls it once per stored
     * plug-in version change.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);

        TraceLog.getInstance().queueGameLog(6, 1, params);
    }
}
