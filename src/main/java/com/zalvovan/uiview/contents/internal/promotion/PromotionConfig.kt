/*
 * Builds a PromotionConfig from a server response by reusing PromotionData's envelope check, so a
 * nonzero errorCode or unparseable JSON gives null instead of a config.
 */
package com.zalvovan.uiview.contents.internal.promotion

import org.json.JSONException

data class PromotionConfig private constructor(
    val exposedDate: Long,
    val strokeColor: String?,
    val useDim: Boolean?
) {

    companion object {

        @JvmStatic
        fun parse(serverResponse: String): PromotionConfig? {
            val promotion = PromotionData.parseWebViewJSONObject(serverResponse) ?: return null
            val exposedDate: Long = promotion.optLong("exposedDate")

            // strokeColor and useDim stay null when the key is absent or can't be read as that
            // type, so callers can tell "not set" from a real value, while exposedDate falls back
            // to 0.
            var strokeColor: String? = null
            var useDim: Boolean? = null
            try {
                strokeColor = promotion.getString("strokeColor")
            } catch (ignored: JSONException) { }
            try {
                useDim = promotion.getBoolean("useDim")
            } catch (ignored: JSONException) { }

            return PromotionConfig(exposedDate, strokeColor, useDim)
        }

    }
}
