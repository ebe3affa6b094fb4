package com.zalvovan.log.impl;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Lazily creates the main-thread handler used by AppOpenLogManager
final class AppOpenLogManager$handler$2 extends Lambda<Handler>
implements Function0<Handler> {
    public static final AppOpenLogManager$handler$2 INSTANCE = new AppOpenLogManager$handler$2();

    AppOpenLogManager$handler$2() {
        super(0);
    }

    @Override
    public final Handler invoke() {
        // Bound to the main looper, so delayed runnables run on the UI thread whichever thread
        // posts them.
        return new Handler(Looper.getMainLooper());
    }
}
