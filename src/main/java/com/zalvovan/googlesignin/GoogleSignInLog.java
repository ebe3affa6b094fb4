package com.zalvovan.googlesignin;

import intrinsics.ParamChecks;

import java.util.HashMap;
import java.util.Map;

import app.auth.TraceLog;

public final class GoogleSignInLog {
    private final int logType;

    public GoogleSignInLog() {
        this.logType = 6;
    }

    /**
     * Queues one game log entry of type 6 holding exactly the keys kitName, version and gameCode,
     * all required non-null.
     */
    public final void sendNewVersion(String kitName, String version, String gameCode) {
        ParamChecks.checkNotNullParameter(kitName, "kitName");
        ParamChecks.checkNotNullParameter(version, "version");
        ParamChecks.checkNotNullParameter(gameCode, "gameCode");
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("kitName", kitName);
        hashMap.put("version", version);
        hashMap.put("gameCode", gameCode);
        TraceLog.getInstance().queueGameLog(this.logType, 1, hashMap);
    }
}
