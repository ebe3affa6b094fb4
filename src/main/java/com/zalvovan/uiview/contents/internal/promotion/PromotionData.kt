/*
 * Parses the promotion list from a server response. parseWebViewJSONObject accepts the response
 * only when errorCode is 0 and returns its "promotion" object. parseList reads that object's
 * "webviews" array into PromotionData items sorted by ascending priority. Each instance gets a
 * random trackingId when it is built, and the log events use it to tie together the events of one
 * display.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.UUID

data class PromotionData private constructor(
        val seq: Int,
        val location: Int,
        val url: String,
        val priority: Int, val exposureType: String, val useNotShowToday: Boolean,
        val contentsType: Int,
        val endDate: Long) {

    /**
     * Thirty-two uppercase hex characters. Because it is declared in the body, it is left out of
     * equals and hashCode, and copy() makes a new one.
     */
    val trackingId: String = UUID.randomUUID().toString().replace("-", "").uppercase(
        Locale.ENGLISH)


    private class PromotionPriorityCompare : Comparator<PromotionData> {
        override fun compare(promotion1: PromotionData, promotion2: PromotionData): Int {
            // Ascending order. Collections.sort is stable, so equal priorities keep their order
            // from the server.
            return if (promotion1.priority > promotion2.priority) 1 else if (promotion1.priority < promotion2.priority) -1 else 0
        }
    }

    companion object {
        const val CONTENTS_TYPE_IMAGE = 0

        const val CONTENTS_TYPE_HTML = 1

        const val CONTENTS_TYPE_LINK = 2

        const val CONTENTS_TYPE_PURCHASE = 3

        @JvmStatic
        private fun parse(jsonObject: JSONObject?): PromotionData {
            // A null entry yields all defaults: seq 0, url "", type -1. optString returns "" for a
            // missing key, so "PID" applies only when jsonObject is null.
            val seq = jsonObject?.optInt("seq") ?: 0
            val location = jsonObject?.optInt("location") ?: 0
            val url = jsonObject?.optString("url") ?: ""
            val priority = jsonObject?.optInt("priority") ?: 0
            val exposureType = jsonObject?.optString("exposureType") ?: "PID"
            val contentsType = jsonObject?.optString("type") ?: ""
            var type = -1

            // An unknown or missing type leaves type at -1.
            when (contentsType) {
                "IMAGE" -> type = CONTENTS_TYPE_IMAGE
                "HTML" -> type = CONTENTS_TYPE_HTML
                "LINK" -> type = CONTENTS_TYPE_LINK
                "PURCHASE" -> type = CONTENTS_TYPE_PURCHASE
            }
            val endDate: Long = jsonObject?.optLong("endDateTime") ?: 0L
            val useNotShowToday = jsonObject?.optBoolean("todayEnable") ?: false
            return PromotionData(seq, location, url, priority, exposureType, useNotShowToday, type, endDate)
        }

        @JvmStatic
        fun parseList(serverResponse: String): List<PromotionData>? {
            val wvObj = parseWebViewJSONObject(serverResponse) ?: return null
            val arr: JSONArray = wvObj.optJSONArray("webviews") ?: return null
            val list: MutableList<PromotionData> = ArrayList()
            val length = arr.length()
            // optJSONObject returns null for an element that is not an object, and parse turns
            // that into a default entry.
            for (i in 0 until length) list.add(parse(arr.optJSONObject(i)))
            Collections.sort(list, PromotionPriorityCompare())
            return list
        }

        fun parseWebViewJSONObject(serverResponse: String): JSONObject? {
            var wvObj: JSONObject? = null
            try {
                val response = JSONObject(serverResponse)
                val errorCode: Int
                // A missing or non-integer errorCode throws and is caught, so the result is null.
                // A nonzero code also gives null.
                errorCode = response.getInt("errorCode")
                if (errorCode == 0) wvObj = response.getJSONObject("promotion")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return wvObj
        }
    }
}
