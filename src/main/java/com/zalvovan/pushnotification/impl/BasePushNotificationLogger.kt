package com.zalvovan.pushnotification.impl

import com.zalvovan.logger.Logger
import q3.ModuleInfo

/**
 * Monitoring logger of the PushNotification module; PushNotificationLogger is the root and caches
 * one per tag.
 */
open class BasePushNotificationLogger(tag: String? = null) :
    Logger(tag, ModuleInfo("PushNotification", "4.8.1.0.3"))
