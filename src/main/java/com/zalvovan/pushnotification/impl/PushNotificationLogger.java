/*
 * Hands out one BasePushNotificationLogger per tag string, creating it on the first request and
 * returning the same cached object afterwards. INSTANCE itself is a logger built with a null tag.
 */
package com.zalvovan.pushnotification.impl;

import java.util.Hashtable;

import kotlin.jvm.internal.Intrinsics;

public final class PushNotificationLogger extends BasePushNotificationLogger {

    public static final PushNotificationLogger INSTANCE;
    private static final Hashtable<String, BasePushNotificationLogger> tagLoggers;

    /**
     * Creates the logger for a tag once and returns that same object for every later call with an
     * equal tag.
     */
    public final BasePushNotificationLogger tag(String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Hashtable loggers = tagLoggers;
        Object logger = loggers.get(tag);
        if (logger == null)
        {
            logger = new BasePushNotificationLogger(tag);
            loggers.put(tag, logger);
        }

        return (BasePushNotificationLogger)logger;
    }

    static {
        // tagLoggers is assigned after INSTANCE is built, so the constructor must not call tag.
        INSTANCE = new PushNotificationLogger();
        tagLoggers = new Hashtable();
    }

    private PushNotificationLogger() {
        super(null);
    }
}
