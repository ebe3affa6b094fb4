package com.zalvovan.pushnotification

import android.graphics.Bitmap
import org.json.JSONException
import org.json.JSONObject
import app.adid.SdkUtils

/**
 * Class for defining the items of push notifications.
 *
 * property message Type: String, Message of push notifications.
 * property type Type: Int, notification type.
 * property executeUrl Type: String, execute URL.
 * property fileUrl Type: String, File URL.
 * property largeIconUrl Type: String, Image URL of the large icon.
 * property bigTitle Type: String, Title of the expanded push style.
 * property bigMessage Type: String, string for expanded push style.
 * property extras Type: Map<String, Object>, additional information.
 */
data class PushNotificationPayload(
    var message: String = "",
    var title: String = "",
    var type: Int = 0,
    var executeUrl: String = "",
    var fileUrl: String = "",
    var largeIconUrl: String = "",
    var bigTitle: String = "",
    var bigMessage: String = "",
    var extras: Map<String, Any>? = null
) {

    /**
     * These fields are declared outside the constructor, so the data class's equals, hashCode,
     * toString and copy ignore them.
     */
    var imageBitmap: Bitmap? = null
    var largeIconBitmap: Bitmap? = null
    var notificationID: Int = 0
    /**
     * The default group range is kept apart from the 300000000-based range used for local
     * notifications.
     */
    var groupID: Int = 200000000
    var groupKey: String = "Default"

    companion object {
        /**
         * Create PushNotificationPayload from [JSONObject].
         */
        @Throws(JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): PushNotificationPayload {
            val payload = PushNotificationPayload()
            payload.apply {
                // optString yields an empty string for missing keys, so absent fields stay "".
                // Note that "BigContent" maps to bigMessage.
                title = jsonObject.optString("Title")
                message = jsonObject.optString("Message")
                type = jsonObject.optInt("Type", 0)
                executeUrl = jsonObject.optString("ExecuteUrl")
                fileUrl = jsonObject.optString("FileUrl")
                largeIconUrl = jsonObject.optString("LargeIconUrl")
                bigTitle = jsonObject.optString("BigTitle")
                bigMessage = jsonObject.optString("BigContent")

                // extras is set only when "Extras" is a JSON object. Otherwise it stays null.
                jsonObject.optJSONObject("Extras")?.let {
                    extras = SdkUtils.toMap(it)
                }
            }

            return payload
        }
    }
}
