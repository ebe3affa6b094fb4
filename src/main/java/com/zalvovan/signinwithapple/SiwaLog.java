/*
 * Queues one trace log through TraceLog's game log queue with the fixed codes 6 and 1. The log
 * carries this kit's name, a hardcoded version string and the client id read from SdkConfig.
 */
package com.zalvovan.signinwithapple;

import java.util.HashMap;

import app.auth.TraceLog;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import zalvovan.session.SdkConfig;

public final class SiwaLog {
    public static final SiwaLog instance = new SiwaLog();

    private SiwaLog() {
    }

    public final void sendNewVersion() {
        HashMap params = MapsKt.hashMapOf(TuplesKt.to("kitName", "SignInWithApple"), TuplesKt.to("version", "4.8.0.1.2"), TuplesKt.to("gameCode", SdkConfig.getClientId()));
        TraceLog.getInstance().queueGameLog(6, 1, params);
    }
}
