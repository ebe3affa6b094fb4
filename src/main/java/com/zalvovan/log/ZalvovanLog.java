package com.zalvovan.log;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import zalvovan.session.SdkConfig;

import app.auth.SdkConfiguration;
import app.auth.TraceLog;

/**
 * 각종 로그 API 모음
 */
public class ZalvovanLog {

    /**
     * 게임 시작 로그 전송
     */
    public static void gameStart() {
        // Game start is log id 3, detail 1.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", 100);

        TraceLog.getInstance().queueGameLog(3, 1, logDes);
    }

    /**
     * 로그인 시 로그 전송
     *
     * @param activity {@link Context}
     */
    public static void signIn(Context activity) {
        // Here GameCode comes from SdkConfiguration.getGameCode, while most methods in this class
        // use SdkConfig.getClientId.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("ChannelCode", 100);
        logDes.put("GameCode", SdkConfiguration.getInstance().getGameCode());

        TraceLog.getInstance().queueGameLog(1, 2, logDes);
    }

    /**
     * 앱이 앞으로 나올 때 로그 전송
     */
    public static void foreGround() {
        // Foreground and background share log id 4 and differ only in the detail id: 2 here, 1 in
        // backGround.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());

        TraceLog.getInstance().queueGameLog(4, 2, logDes);    //앱 포그라운드 시, 로그 전송
    }


    /**
     * 앱이 백그라운드 될 때 로그 전송
     */
    public static void backGround() {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());

        TraceLog.getInstance().queueGameLog(4, 1, logDes);    //앱 백그라운드 시, 로그 전송
    }

    /**
     * 푸시 업데이트 로그 전송
     */
    public static void updatePush() {
        // Push logs all use id 103. The detail is 1 for update, 2 for send, 3 for receive and 4
        // for a launch from a push.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());

        TraceLog.getInstance().queueGameLog(103, 1, logDes);
    }

    /**
     * 푸시 송신
     *
     * @param receiverId {@link String} 수신자
     */
    public static void sendPush(String receiverId) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ReceiverId", receiverId);

        TraceLog.getInstance().queueGameLog(103, 2, logDes);
    }

    /**
     * 푸시 수신 확인
     *
     * @param segId      {@link String} 발신자 ID(숫자로만 이루어지면 Long으로 전송)
     * @param crossSegId 푸시 타입
     */
    public static void receivePush(String segId, int crossSegId) {

        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        // A digits-only id is sent as a Long, so "12345" becomes 12345L. Null, empty or any other
        // string stays a string. A digit string beyond the range of long makes Long.valueOf throw
        // NumberFormatException.
        logDes.put("SenderId", TextUtils.isEmpty(segId) || !TextUtils.isDigitsOnly(segId) ? segId : Long.valueOf(segId));
        logDes.put("PushType", crossSegId);
        // The segment, cross segment and history ids are always -1 in this log.
        logDes.put("CrossSegmentId", -1);
        logDes.put("HistoryId", -1);
        logDes.put("SegmentId", -1);

        TraceLog.getInstance().queueGameLog(103, 3, logDes);
    }

    /**
     * 푸시 수신으로 게임 구동 (네플로그 전송)
     * @param activity {@link Context}
     * @param gameCode {@link String}
     * @param messageId {@link String}
     */
    public static void receivedPushExecute(Context activity, String gameCode, String messageId) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", gameCode);
        // Same rule as receivePush: only a non-empty, digits-only messageId is converted to a
        // Long.
        if (TextUtils.isEmpty(messageId) || !TextUtils.isDigitsOnly(messageId)) {
            logDes.put("SenderId", messageId);
        } else {
            logDes.put("SenderId", Long.valueOf(messageId));
        }

        logDes.put("CrossSegmentId", -1);
        logDes.put("HistoryId", -1);
        logDes.put("SegmentId", -1);

        // This one goes through sendPlatformLog with the caller's activity, not through
        // queueGameLog.
        TraceLog.getInstance().sendPlatformLog(activity, 103, 4, logDes);
    }

    /**
     * sdk log send
     *
     * @param type    integer
     * @param data    {@link Map}
     */
    public static void sendLatency(int type, Map<String, Object> data) {
        // Removes "Type" from the caller's own map, so the caller sees the change. A null map
        // throws NullPointerException.
        if (data.containsKey("Type")) {
            data.remove("Type");
        }

        // The type argument becomes the detail id under log id 201.
        TraceLog.getInstance().queueGameLog(201, type, data);
    }

    /**
     * 스토리 게시 로그를 보낸다.
     *
     * @param channelCode 채널 코드
     */
    public static void postStory(String channelCode) {
        // Social logs use id 101, and the detail id names the action: 1 buddy list, 3 story, 6
        // invite list, 7 profile, 8 inviter list, 9 delete inviters.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 3, logDes);
    }

    /**
     * 플레이버디 / 언플레이버디 가져오기 로그를 보낸다.
     *
     * @param playBuddyCount   플레이버디 숫자
     * @param unplayBuddyCount 언플레이버디 숫자
     * @param channelCode      채널 코드
     */
    public static void getBuddyList(int playBuddyCount, int unplayBuddyCount, String channelCode) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("PlayBuddy_CNT", playBuddyCount);
        logDes.put("UnplayBuddy_CNT", unplayBuddyCount);
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 1, logDes);
    }

    /**
     * 내 프로필 가져오기 로그를 보낸다.
     *
     * @param channelCode 채널 코드
     */
    public static void getMyProfile(String channelCode) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 7, logDes);
    }

    /**
     * 초대하기 목록 가져오기 로그를 보낸다.
     *
     * @param channelCode 채널 코드
     * @param inviteCount 초대 숫자
     */
    public static void getInviteList(String channelCode, int inviteCount) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("Invite_CNT", inviteCount);
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 6, logDes);
    }


    /**
     * 초청한 사람 목록 가져오기 로그를 보낸다.
     *
     * @param channelCode 채널 코드
     */
    public static void getInviterList(String channelCode) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 8, logDes);

    }


    /**
     * 초청한 사람 삭제 로그를 보낸다.
     *
     * @param channelCode 채널 코드
     */
    public static void deleteInviters(String channelCode) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("ChannelCode", channelCode);

        TraceLog.getInstance().queueGameLog(101, 9, logDes);

    }


    /**
     * Connect To Channel Log
     *
     * @param connectChannelType   연결한 채널 타입
     * @param connectChannelUserId 연결한 채널 유저 아이디
     */
    public static void connectToChannel(String connectChannelType, String connectChannelUserId) {
        // Channel connect and disconnect use id 1, with detail 8 and 9.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("ActionChannelType", connectChannelType);
        logDes.put("ActionChannelUserId", connectChannelUserId);
        logDes.put("GameCode", SdkConfig.getClientId());

        TraceLog.getInstance().queueGameLog(1, 8, logDes);
    }


    /**
     * disconnect To Channel Log
     *
     * @param disconnectChannelType   연결한 채널 타입
     * @param disconnectChannelUserId 연결한 채널 유저 아이디
     */
    public static void disconnectFromChannel(String disconnectChannelType,
                                             String disconnectChannelUserId) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("ActionChannelType", disconnectChannelType);
        logDes.put("ActionChannelUserId", disconnectChannelUserId);
        logDes.put("GameCode", SdkConfig.getClientId());

        TraceLog.getInstance().queueGameLog(1, 9, logDes);
    }


    /**
     * sendNewVersion
     *
     * @param kitName  kit이름
     * @param version  버전
     * @param gameCode 게임 코드
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        // These keys are lower camel case ("gameCode"), unlike the "GameCode" used elsewhere, and
        // the caller supplies the game code.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("kitName", kitName);
        logDes.put("version", version);
        logDes.put("gameCode", gameCode);

        TraceLog.getInstance().queueGameLog(6, 1, logDes);
    }


    /**
     * sendSetWorldLog
     *
     * @param worldId 변경되는 worldId
     */
    public static void sendSetWorldLog(String worldId) {
        // World set and remove use id 1, with detail 20 and 21.
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("WorldId", worldId);

        TraceLog.getInstance().queueGameLog(1, 20, logDes);

    }

    /**
     * sendRemoveWorldLog
     *
     * @param worldId 제거되는 worldId
     */
    public static void sendRemoveWorldLog(String worldId) {
        Map<String, Object> logDes = new HashMap<String, Object>();
        logDes.put("GameCode", SdkConfig.getClientId());
        logDes.put("WorldId", worldId);

        TraceLog.getInstance().queueGameLog(1, 21, logDes);

    }

    /**
     * sendFacebookDeepLinkLog
     * @param logDes {@link Map}
     */
    public static void sendFacebookDeepLinkLog(Map<String, Object> logDes) {
        // logDes is passed on as given, including null.
        TraceLog.getInstance().queueGameLog(7777, 1, logDes);
    }
}
