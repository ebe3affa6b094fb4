/*
 * Reads Channel Connect settings from session constants each time a getter is called. The
 * "channelViewConf" constant holds a JSON object, and the flag and count getters look up keys in
 * it with fallback defaults. The "channel_connect_url" constant gives the domain that
 * getChannelConnectUrl extends into a page URL. That URL carries the game, player, locale, OS, an
 * optional character and the linked channels from ChannelConnectChannelManager. Nothing is cached,
 * so a changed session constant is seen on the next call.
 */
package com.zalvovan.uiview.contents.internal.channelconnect;

import java.util.Locale;

import zalvovan.session.SdkConfig;

import params.ExtraParams;

import app.auth.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 런타임으로 변동되는 서버 설정들을 관리하는 클래스
 *
 * ## 필드 설정
 * - defaultPopupEnable
 *      - 멤버 계정 연결 유도 팝업 최초 1회 자동 노출 여부 (default : false)
 * - maxDefaultPopupCount
 *      - 멤버 계정 연결 유도 팝업 최초 자동 노출 최대 횟수 (default : 3)
 * - guestPopupEnable
 *      - 게스트 계정 연결 유도 팝업 자동 노출 여부 (default : false)
 */
public final class ChannelConnectConfig {
    public static final ChannelConnectConfig INSTANCE = new ChannelConnectConfig();

    private ChannelConnectConfig() { }

    /**
     * Returns null when there is no session, no constant, or the constant is not valid JSON (a
     * stack trace is printed), so every caller must handle null.
     */
    private final JSONObject getChannelConnectConfig() {
        SessionManager sessionManger = SessionManager.getInstance();
        String config = sessionManger != null
                ? sessionManger.getConstant("channelViewConf")
                : null;
        if (config != null) {
            try {
                return new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to defaultValue when the config is absent, or when the key is missing or cannot
     * be read as a boolean.
     */
    private final boolean getChannelConnectConfig(String key, boolean defaultValue) {
        JSONObject config = getChannelConnectConfig();
        return config != null
                ? config.optBoolean(key, defaultValue)
                : defaultValue;
    }

    /**
     * Same fallback rule as the boolean overload, but for integer values.
     */
    private final int getChannelConnectConfig(String key, int defaultValue) {
        JSONObject config = getChannelConnectConfig();
        return config != null
                ? config.optInt(key, defaultValue)
                : defaultValue;
    }

    public final String getChannelConnectDomain() {
        SessionManager sessionManager = SessionManager.getInstance();
        String url = sessionManager != null
                ? sessionManager.getConstant("channel_connect_url")
                : null;
        // Returns an empty string, never null, when there is no session or no URL constant.
        return url != null ? url : "";
    }

    public final String getChannelConnectUrl() {
        // An empty domain produces "" instead of a partial URL without a host.
        if (getChannelConnectDomain().length() == 0) {
            return "";
        }

        SessionManager sessionManager = SessionManager.getInstance();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getChannelConnectDomain());
        stringBuilder.append("/channelreward");
        stringBuilder.append("?gameCode=");
        stringBuilder.append(SdkConfig.getClientId());
        stringBuilder.append("&playerId=");
        stringBuilder.append(sessionManager.getPlayerId());
        stringBuilder.append("&localeCode=");
        // Uses Locale.toString, so a Korean device in Korea sends "ko_KR" with an underscore.
        stringBuilder.append(Locale.getDefault());
        stringBuilder.append("&os=AOS");

        String characterId = INSTANCE.getCharacterId();
        // The characterId parameter is added only when a non-empty character id exists.
        if (characterId != null && characterId.length() > 0) {
            stringBuilder.append("&characterId=");
            stringBuilder.append(characterId);
        }

        String connectedChannels = ChannelConnectChannelManager.INSTANCE.getConnectedChannels();
        // The channels parameter is added only when at least one channel is linked, for example
        // "<domain>/channelreward?gameCode=G&playerId=P&localeCode=ko_KR&os=AOS&channels=a,b".
        if (connectedChannels.length() > 0) {
            stringBuilder.append("&channels=");
            stringBuilder.append(connectedChannels);
        }

        return stringBuilder.toString();
    }

    public final boolean isGuestLocationEnabled() {
        return getChannelConnectConfig("guestPopupEnable", false);
    }

    public final boolean isDefaultLocationEnabled() {
        return getChannelConnectConfig("defaultPopupEnable", false);
    }

    public final int getMaxDefaultLocationCount() {
        return getChannelConnectConfig("maxDefaultPopupCount", 3);
    }

    public final String getCharacterId() {
        // Comes from the extra params under "I_NMCharacterID"; the result can be null, and the URL
        // builder checks for that.
        return ExtraParams.getInstance().getValue("I_NMCharacterID");
    }

}
