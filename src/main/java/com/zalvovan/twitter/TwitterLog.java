package com.zalvovan.twitter;

import java.util.HashMap;
import java.util.Map;

import app.auth.TraceLog;

/**
 * Queues the plug-in's trace events.
 */
class TwitterLog {
    /**
     * Called by signIn and autoSignIn only when updateVersion reports a change.
     */
    static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("kitName", kitName);
        params.put("version", version);
        params.put("gameCode", gameCode);

        TraceLog.getInstance().queueGameLog(6, 1, params);
    }
}
