/*
 * Reports a kit name, version and game code as one game log entry. It puts the three values into a
 * map under fixed keys and queues the map through the shared TraceLog instance.
 */
package com.zalvovan.googlesignin;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

import app.auth.TraceLog;

public final class GoogleSignInLog {
    private final int logType;

    public GoogleSignInLog() {
        // The shown code never changes this, so every entry from this class is queued with type 6.
        this.logType = 6;
    }

    public final void sendNewVersion(String kitName, String version, String gameCode) {
        Intrinsics.checkNotNullParameter(kitName, "kitName");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(gameCode, "gameCode");
        // Each call builds a new map, so queued entries never share one params map.
        Map<String, Object> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);
        TraceLog.getInstance().queueGameLog(this.logType, 1, params);
    }
}
