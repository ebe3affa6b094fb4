/*
 * Builds the list of channels the current player has linked, from two sources. One source is a
 * process-wide list that the Channel Connect page fills in. The other is the top-level keys of the
 * session's extra JSON. getConnectedChannels joins both lists into one comma-separated string, and
 * isConnectedAnyChannel checks whether either source has an entry. The server side is parsed again
 * from the session on every call, while the page list lives in a static field that callers change
 * through the list they get back.
 */
package com.zalvovan.uiview.contents.internal.channelconnect;

import java.util.ArrayList;
import java.util.Iterator;

import app.auth.SessionManager;

import zalvovan.session.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

/**
 * Channel Connect 채널을 관리하는 클래스
 */
public final class ChannelConnectChannelManager {
    private static final String TAG = ChannelConnectChannelManager.class.getName();

    public static final ChannelConnectChannelManager INSTANCE = new ChannelConnectChannelManager();

    /**
     * Channel Connect Page 에서 연결된 채널리스트
     */
    private static final ArrayList<String> connectedChannelsByChannelConnect = new ArrayList<>();

    private ChannelConnectChannelManager() { }

    /**
     * SDK 서버 응답으로부터 연동된 채널 리스트 생성
     */
    private ArrayList<String> getConnectedChannelsByServer() {
        ArrayList<String> channelsByServer = new ArrayList<>();

        SessionManager sessionManager = SessionManager.getInstance();
        // A missing session or a missing extra JSON both fall back to an empty object, so the
        // method returns an empty list rather than null.
        String extraJson = sessionManager != null
                ? sessionManager.getExtraJson()
                : null;
        if (extraJson == null) {
            extraJson = "{}";
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(extraJson);
        } catch (JSONException e) {
            // Malformed JSON only logs a warning, and the method then returns an empty list.
            Logger2.logWarning(TAG, "connectedChannelsByServer : Failed json parsing");
        }

        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only the keys are used and their values are ignored, so {"a":1,"b":{}} gives [a,
                // b]; empty keys are dropped.
                if (key != null && key.length() != 0) {
                    channelsByServer.add(key);
                }
            }
        }

        return channelsByServer;
    }

    /**
     * 연동된 채널 리스트를 반환
     *
     * 'ChannelConnect'에서 변경된 연동채널정보와 서버 response 의
     * ExtraJson에서 파싱된 채널정보를 합쳐서 반환합니다.
     */
    public final String getConnectedChannels() {
        ArrayList<String> connectedChannels = new ArrayList<>();
        // Page-linked channels come first, followed by the server channels.
        connectedChannels.addAll(INSTANCE.getConnectedChannelsByChannelConnect());
        connectedChannels.addAll(INSTANCE.getConnectedChannelsByServer());
        // A limit of -1 means no truncation, so "..." is never appended; the lists [a] and [b]
        // give "a,b", and two empty lists give "".
        return CollectionsKt.joinToString(connectedChannels, ",", "", "", -1, "...", null);
    }

    public final ArrayList<String> getConnectedChannelsByChannelConnect() {
        // Returns the live static list rather than a copy, so anything a caller adds shows up in
        // every later result.
        return connectedChannelsByChannelConnect;
    }

    /**
     * 연동된 채널이 1개라도 있는지 여부를 반환합니다.
     * @return true: 1개 이상의 연동된 채널이 있는 경우
     */
    public final boolean isConnectedAnyChannel() {
        // Because of the short-circuit, the server JSON is parsed only when the page list is
        // empty.
        return !getConnectedChannelsByChannelConnect().isEmpty() || !getConnectedChannelsByServer().isEmpty();
    }

}
