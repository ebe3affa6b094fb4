/*
 * Fetches promotions for a screen location from the server and narrows them to those that may be
 * shown now. requestPromotion reads the stored exposure history for the current player, turns it
 * into an exposure payload with getExposureData, and sends it through PromotionNetwork. The
 * response callback maps a failed request or a failed parse to an error result with null lists,
 * filters the parsed list with getAvailablePromotionList, and records the exposure in the history
 * only when the config carries a positive exposed date. PromotionPreference is the shared store
 * for both history and the not-show-today flags.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.PromotionGlobal
import app.auth.ActivityManager2
import app.auth.SessionManager
import zalvovan.session.Logger2
import org.json.JSONArray
import org.json.JSONObject
import params.ExtraParams

object PromotionRequester {
    private val TAG: String = PromotionRequester::class.java.name

    /**
     * Created on first use from the application context held by ActivityManager2, so that context
     * must exist before any request or filtering runs.
     */
    private val promotionPreference: PromotionPreference by lazy {
        PromotionPreference.with(
            ActivityManager2.getInstance().applicationContext)
    }

    interface OnResponsePromotionListener {
        fun onResponse(
            result: WebViewResult,
            promotions: List<PromotionData>?,
            promotionConfig: PromotionConfig?
        )
    }

    /**
     * Keeps the input order and drops promotions for another location first, then those the user
     * hid for today, unless entry came by deep link. For example, with location 3 and isDeepLink
     * false, a promotion at location 3 whose URL is flagged not-show-today is dropped, but with
     * isDeepLink true it is kept.
     */
    internal fun getAvailablePromotionList(location: Int, allPromotionList: List<PromotionData>, isDeepLink: Boolean): List<PromotionData> {
        val availablePromotionList = ArrayList<PromotionData>()
        for (promotion in allPromotionList) {
            if (location != promotion.location) {
                Logger2.logWarning(TAG, promotion.seq.toString() + " not available : !isSameLocation")
                continue
            }

            // 0.딥링크로 진입한 경우 -> (오늘 더이상 보지 않기 체크 여부 체크 안함)
            // 1.자동 실행인 경우 -> 오늘 더이상 보지 않기 체크 여부 체크함
            val isShowToday = isDeepLink || !isNotShowToday(promotion)
            if (!isShowToday) {
                Logger2.logWarning(TAG, promotion.seq.toString() + " not available : !isDeepLink && isNotShowToday(promotion)")
                continue
            }

            Logger2.logInfo(TAG, promotion.seq.toString() + " available : image")
            availablePromotionList.add(promotion)
        }

        return availablePromotionList
    }

    /**
     * Builds one payload per identity, playerId first and then characterId, each holding the
     * exposures found under history[location][id]; an identity with no stored history still yields
     * a payload with an empty exposures array.
     */
    private fun getExposureData(location: Int, history: JSONObject): JSONArray {
        val characterId = ExtraParams.getInstance().getValue("NMCharacterID") ?: ""
        val exposureData = JSONArray()
        for (entry in mapOf(
            "playerId" to getPlayerId(),
            "characterId" to characterId)) {
            val exposures = JSONArray()
            // The history is nested as location, then identity value, then promotion seq mapped to
            // an array of dates, so the location number is used as a string key.
            val exposureFromChracter: JSONObject? = history.optJSONObject(location.toString())?.optJSONObject(entry.value)
            exposureFromChracter?.also {
                for (seq in exposureFromChracter.keys() ?: return@also) {
                    val dates = exposureFromChracter.optJSONArray(seq)
                    dates?.also { validDates ->
                        val exposureFromPromotion = JSONObject().also {
                            // A seq key that is not a number is sent as 0 rather than being
                            // skipped.
                            it.put("seq", seq.toIntOrNull() ?: 0)
                            it.put("dates", validDates)
                        }
                        exposures.put(exposureFromPromotion)
                    }
                }
            }

            val payload = JSONObject().also {
                it.put(entry.key, entry.value)
                it.put("exposures", exposures)
            }

            exposureData.put(payload)
        }
        return exposureData
    }

    private fun getPlayerId(): String {
        return SessionManager.getInstance().playerId ?: ""
    }

    private fun isNotShowToday(promotion: PromotionData): Boolean {
        return promotionPreference.isNotShowToday(promotion.url)
    }

    fun requestPromotion(location:Int,
        isDeepLink:Boolean,
        listener: OnResponsePromotionListener) {
        Logger2.logDebug(TAG, "requestPromotion")
        // The same history object is later handed to updateHistory, so the server sees the
        // exposures as they stood before this response.
        val promotionHistory = promotionPreference.getHistory(getPlayerId())
        val exposureData = getExposureData(location, promotionHistory)
        PromotionNetwork.INSTANCE.requestLocationPromotion(location, exposureData) { result, response ->
            if (result.code == -1) {
                listener.onResponse(WebViewResult.create(2, PromotionGlobal.INSTANCE.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }

            if (!result.isSuccess) {
                listener.onResponse(WebViewResult.create(13, PromotionGlobal.INSTANCE.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }

            // A null body is parsed as an empty string, and a null parse result becomes code 14;
            // the config is parsed later from the same body.
            val allPromotionList = PromotionData.parseList(response ?: "")
            Logger2.logDebug(TAG, "allPromotionList\n[" + allPromotionList?.joinToString(separator = ", ") + "]")

            if (allPromotionList == null) {
                listener.onResponse(WebViewResult.create(14, PromotionGlobal.INSTANCE.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }

            val availablePromotionList = getAvailablePromotionList(location, allPromotionList, isDeepLink)
            // Reaching this branch means the server returned promotions but every one was filtered
            // out by location or by the not-show-today flag.
            if (availablePromotionList.isEmpty()) {
                listener.onResponse(WebViewResult.create(WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION, PromotionGlobal.INSTANCE.contentsCodeInternal), null, null)
                return@requestLocationPromotion
            }

            val promotionConfig = PromotionConfig.parse(response ?: "")
            Logger2.logDebug(TAG, "promotionConfig\n" + promotionConfig)

            // Only the filtered promotions are recorded, and only when exposedDate is above zero;
            // a missing config or a date of 0 leaves the history unchanged.
            promotionConfig?.exposedDate?.takeIf { it > 0 }?.also { exposedTimestamp ->
                PromotionHistoryManager.INSTANCE.updateHistory(promotionHistory, availablePromotionList,
                    exposedTimestamp
                )
            }

            listener.onResponse(WebViewResult.RESULT_OK, availablePromotionList, promotionConfig)
        }
    }
}
