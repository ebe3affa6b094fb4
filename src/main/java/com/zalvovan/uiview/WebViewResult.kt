/*
 * Carries the outcome of a web view event as a code, a message and optional data. Factory turns a
 * cause code into a failure result: it looks the cause up in MESSAGES, adds tags and extra text to
 * the message, and folds the contents code into a negative result code. The companion holds the
 * shared success result, the module-specific cause codes and a static shortcut that builds a plain
 * failure.
 */
package com.zalvovan.uiview

/**
 * Result of a web view event. Failures made by [Factory] carry a negative code that names both the
 * contents and the cause: -(contentsCode * 10000 + 1000 + code), so a code 3 failure of contents 1
 * reads -11003 and no failure code is 0.
 */
class WebViewResult(val resultCode: Int, val message: String, val data: Any?) {

    /** Code 0: the view closed with a result (Sign in with Apple reads it). */
    val isSuccess: Boolean
        get() = resultCode == 0

    override fun toString(): String = "WebViewResult(resultCode=$resultCode, message=$message, data=$data)"

    /**
     * One factory serves one contents code; the constructor prefix starts every message unless a
     * call passes its own.
     */
    class Factory(private val contentsCode: Int, private val prefix: String = "") {
        /**
         * The text arguments are added to the cause's message in this order; fromDeepLink and
         * isDeepLink mark a failure of a deep-link show.
         */
        fun create(
            code: Int,
            fromDeepLink: Boolean = false,
            isDeepLink: Boolean = false,
            prefix: String = this.prefix,
            additionalMessage: String? = null,
            message: String? = null,
            error: String? = null,
            detail: String? = null,
            statusCode: Int? = null,
            debugMessage: String? = null
        ): WebViewResult {
            val text = StringBuilder(prefix)
            // Either flag adds the same single tag.
            if (fromDeepLink || isDeepLink) {
                text.append("[deeplink] ")
            }
            // A cause missing from MESSAGES, such as 99, reads as "unknown error", the same text
            // as cause 0.
            text.append(MESSAGES[code] ?: "unknown error")
            // Null parts are skipped and each present one follows " | ": cause 13 with statusCode
            // 500 and an empty prefix gives "network error | statusCode : 500".
            listOfNotNull(additionalMessage, message, error, detail, statusCode?.let { "statusCode : $it" }, debugMessage)
                .forEach { text.append(" | ").append(it) }
            // Contents code 91 with cause 13 gives -(910000 + 1000 + 13) = -911013. A failure
            // never carries data.
            return WebViewResult(-(contentsCode * 10000 + 1000 + code), text.toString(), null)
        }
    }

    companion object {
        /**
         * Shared instance for success: its code is 0, so isSuccess is true.
         */
        @JvmField
        val RESULT_OK = WebViewResult(0, "", null)

        /**
         * Module-specific causes start at 101, after the general causes 0 to 15; with contents
         * code 1, cause 101 becomes -11101.
         */
        const val RESULT_CODE_NOTICE_EMPTY = 101
        const val RESULT_CODE_PROMOTION_EMPTY_PROMOTION = 102
        const val RESULT_CODE_FORUM_CAFE_NOT_EXIST = 103
        const val RESULT_CODE_FORUM_INTRO_DISABLE = 104
        const val RESULT_CODE_FORUM_NOTICE_EMPTY = 105
        const val RESULT_CODE_FORUM_INVALID_FORUM_TYPE = 106
        const val RESULT_CODE_FORUM_EMPTY_GUILD_ID = 107
        const val RESULT_CODE_SELF_CERTIFICATION_FAILED = 108
        const val RESULT_CODE_SELF_CERTIFICATION_CANCELED = 109
        const val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED = 110
        const val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED = 111
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY = 112
        const val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD = 113
        const val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST = 114
        const val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED = 115

        /**
         * Keys are cause codes, not result codes; the factory converts them.
         */
        private val MESSAGES = mapOf(
            0 to "unknown error",
            1 to "not signed in",
            2 to "url is null or empty",
            3 to "no activity or session",
            4 to "invalid json",
            5 to "not show today",
            6 to "skip count not reached",
            7 to "invalid location",
            8 to "already showing",
            9 to "already waiting to show",
            10 to "activity is finishing",
            11 to "deep link path is empty",
            12 to "unknown deep link path",
            13 to "network error",
            14 to "server error",
            15 to "playerId is empty",
            RESULT_CODE_NOTICE_EMPTY to "no notice",
            RESULT_CODE_PROMOTION_EMPTY_PROMOTION to "no promotion",
            RESULT_CODE_FORUM_CAFE_NOT_EXIST to "cafe does not exist",
            RESULT_CODE_FORUM_INTRO_DISABLE to "forum intro disabled",
            RESULT_CODE_FORUM_NOTICE_EMPTY to "no forum notice",
            RESULT_CODE_FORUM_INVALID_FORUM_TYPE to "invalid forum type",
            RESULT_CODE_FORUM_EMPTY_GUILD_ID to "guildId is empty",
            RESULT_CODE_SELF_CERTIFICATION_FAILED to "self certification failed",
            RESULT_CODE_SELF_CERTIFICATION_CANCELED to "self certification canceled",
            RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED to "default location disabled",
            RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED to "impression count exceeded",
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY to "already shown today",
            RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD to "every reward received",
            RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST to "not a guest",
            RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED to "guest location disabled"
        )

        /**
         * Builds a failure with no prefix, tag or extra text; for example, create(3, 1) gives
         * -11003 with the message "no activity or session".
         */
        @JvmStatic
        fun create(code: Int, contentsCode: Int): WebViewResult = Factory(contentsCode).create(code)
    }
}
