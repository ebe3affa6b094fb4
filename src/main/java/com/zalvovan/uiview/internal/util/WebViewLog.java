/*
 * Packs a kit name, version and game code into a map and queues it as a game log entry on the
 * shared TraceLog instance through a static companion method.
 */
package com.zalvovan.uiview.internal.util;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import app.auth.TraceLog;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class WebViewLog {
    private static final int SDK_VERSION = 6;

    public static final WebViewLog.Companion Companion = new WebViewLog.Companion(null);

    public static final class Companion {
        public final void sendNewVersion(@NotNull String kitName, @NotNull String version, @NotNull String gameCode) {
            Intrinsics.checkNotNullParameter(kitName, "kitName");
            Intrinsics.checkNotNullParameter(version, "version");
            Intrinsics.checkNotNullParameter(gameCode, "gameCode");
            // The map keys match the parameter names. For example, ("webkit", "1.2", "g1") becomes
            // {kitName=webkit, version=1.2, gameCode=g1}.
            HashMap map = MapsKt.hashMapOf(new Pair[]{new Pair("kitName", kitName)
                    , new Pair("version", version)
                    , new Pair("gameCode", gameCode)
            });

            // The codes 6 and 1 are passed as literals here and are not read from SDK_VERSION.
            TraceLog.getInstance().queueGameLog(6, 1, map);
        }

        private Companion() {
        }

        /**
         * The static Companion field is built through this constructor with a null marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
