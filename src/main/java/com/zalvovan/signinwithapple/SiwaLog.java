package com.zalvovan.signinwithapple;

import java.util.HashMap;

import app.auth.TraceLog;

import maps.EmptyMaps;

import zalvovan.session.SdkConfig;

import tuples.PairUtil;

public final class SiwaLog {
    public static final SiwaLog instance = new SiwaLog();

    private SiwaLog() {
    }

    /**
     * Queues one log entry with the kit name, a fixed version string and the client id as
     * gameCode.
     */
    public final void sendNewVersion() {
        HashMap version = EmptyMaps.mapOf(PairUtil.pair("kitName", "SignInWithApple"), PairUtil.pair("version", "4.8.0.1.2"), PairUtil.pair("gameCode", SdkConfig.getClientId()));
        TraceLog.getInstance().queueGameLog(6, 1, version);
    }
}
