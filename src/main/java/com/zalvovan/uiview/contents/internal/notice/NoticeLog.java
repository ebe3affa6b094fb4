/*
 * Queues notice-screen trace events through TraceLog. They all use the same LOG_ID with a
 * different event number for each action, and each one carries the SDK client id as GameCode.
 */
package com.zalvovan.uiview.contents.internal.notice;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import zalvovan.session.SdkConfig;

import app.auth.TraceLog;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class NoticeLog {
    private static final int LOG_ID = 102;

    public static final NoticeLog INSTANCE = new NoticeLog();

    private NoticeLog() { }

    /**
     * 공지 화면 종료시 로그
     *
     * @param startTime 공지 화면 진입 시간
     */
    public final void sendClosedLog(long startTime) {
        HashMap data = MapsKt.hashMapOf(
                new Pair("GameCode", SdkConfig.getClientId()),
                new Pair("RemainTime", System.currentTimeMillis() - startTime));
        TraceLog.getInstance().queueGameLog(LOG_ID, 13, data);
    }

    /**
     * 공지 화면 조회후 팝업 클릭시 로그
     */
    public final void sendDeepLinkLog() {
        HashMap data = MapsKt.hashMapOf(
                new Pair("GameCode", SdkConfig.getClientId()),
                new Pair("NoticeKey", 0));
        TraceLog.getInstance().queueGameLog(LOG_ID, 14, data);
    }

    /**
     * 게임 런칭 로그
     *
     * @param runGameCode 런칭한 게임 코드
     */
    public final void sendRunGameLog(String runGameCode) {
        // Throws if runGameCode is null, before any log is queued.
        Intrinsics.checkNotNullParameter(runGameCode, "runGameCode");
        HashMap data = MapsKt.hashMapOf(
                new Pair("GameCode", SdkConfig.getClientId()),
                new Pair("RunGameCode", runGameCode));
        TraceLog.getInstance().queueGameLog(LOG_ID, 27, data);
    }

}
