/*
 * Queues promotion show, click and close events to TraceLog, all under LOG_ID_PROMOTION, with one
 * detail id per event kind. Every event carries the same promotion fields plus a trackingId. A
 * null promotion only writes a debug message. sendShowLog stamps promotionStartTime and
 * sendCloseLog subtracts it for RemainTime. That stamp is a single shared field, so the most
 * recent show wins.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.Context
import app.auth.TraceLog
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig

object PromotionLog {
    private val TAG = PromotionLog::class.java.name

    private const val DETAIL_ID_ATTRIBUTION = 1 // 성과측정

    private const val DETAIL_ID_SHOW = 32 // 노출
    private const val DETAIL_ID_CLICK = 16 // 클릭
    private const val DETAIL_ID_CLOSE = 15 // 닫기

    private const val LOG_ID_ATTRIBUTION = 104
    private const val LOG_ID_PROMOTION = 102

    const val CLICK_TYPE_DEFAULT = 1 // 일반 클릭
    const val CLICK_TYPE_SHOW = 2
    const val CLICK_TYPE_RUN_GAME = 3 // 게임 실행
    const val CLICK_TYPE_DEEPLINK = 4
    const val CLICK_TYPE_PURCHASE = 5
    const val CLICK_TYPE_ERROR_VIEW = 6

    const val CLOSE_TYPE_DEFAULT = 1 // close 버튼 닫기
    const val CLOSE_TYPE_NOT_SHOW_TODAY = 2 // 오늘 하루 더이상 보시지 않기를 누르고 닫기
    const val CLOSE_TYPE_DEEPLINK = 3 // 딥링크 실행하고 닫기
    const val CLOSE_TYPE_RUN_GAME = 4 // 게임 시작하고 닫기

    /**
     * Stays 0 until the first show log, so a close logged before any show reports RemainTime equal
     * to the current epoch milliseconds.
     */
    private var promotionStartTime = 0L

    fun sendClickLog(promotion: PromotionData?, viewOrder: Int, clickType: Int, productCode: String = "") {
        if (promotion == null) {
            Logger2.logDebug(TAG, "promotion is null")
            return
        }
        val map = hashMapOf<String, Any>("GameCode" to SdkConfig.getClientId(),
                "Location" to promotion.location,
                "PopupKey" to promotion.seq,
                "today_option" to (if (promotion.useNotShowToday) 1 else 2),
                "view_order" to viewOrder + 1,
                "contents_type" to promotion.contentsType,
                "trackingId" to promotion.trackingId,
                "click_type" to clickType,
                "productCode" to productCode)
        TraceLog.getInstance().queueGameLog(LOG_ID_PROMOTION, DETAIL_ID_CLICK, map)
    }

    fun sendCloseLog(promotion: PromotionData?, viewOrder: Int, closeType: Int) {
        if (promotion == null) {
            Logger2.logDebug(TAG, "promotion is null")
            return
        }
        // Time since the latest show log, e.g. a show at 10000 and a close at 13500 give 3500.
        val stayTimeMill = System.currentTimeMillis() - promotionStartTime
        val map = hashMapOf<String, Any>("GameCode" to SdkConfig.getClientId(),
                "Location" to promotion.location,
                "PopupKey" to promotion.seq,
                "today_option" to (if (promotion.useNotShowToday) 1 else 2),
                "view_order" to viewOrder + 1,
                "contents_type" to promotion.contentsType,
                "trackingId" to promotion.trackingId,
                "close_type" to closeType,
                "RemainTime" to stayTimeMill)
        TraceLog.getInstance().queueGameLog(LOG_ID_PROMOTION, DETAIL_ID_CLOSE, map)
    }

    fun sendShowLog(context: Context, promotion: PromotionData?, viewOrder: Int) {
        if (promotion == null) {
            Logger2.logDebug(TAG, "promotion is null")

            return
        }
        // Stamped before queueing so the next close measures from this show.
        promotionStartTime = System.currentTimeMillis()
        val map = hashMapOf<String, Any>("GameCode" to SdkConfig.getClientId(),
                "Location" to promotion.location,
                "PopupKey" to promotion.seq,
                "today_option" to (if (promotion.useNotShowToday) 1 else 2),
                "view_order" to viewOrder + 1,
                "contents_type" to promotion.contentsType,
                "trackingId" to promotion.trackingId)
        TraceLog.getInstance().queueGameLog(LOG_ID_PROMOTION, DETAIL_ID_SHOW, map)
    }

}
