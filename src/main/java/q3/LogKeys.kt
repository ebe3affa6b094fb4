package q3

/**
 * Field, input-data and preference names of the monitoring logger and the log contexts, in one
 * place.
 */
object LogKeys {
    /** Name of a log field; the field is sent under its own name. */
    @JvmStatic
    fun keyOf(name: String): String = name

    @JvmStatic
    fun urlKey(): String = "url"

    @JvmStatic
    fun authenticateKey(): String = "authenticate"

    @JvmStatic
    fun retentionKey(): String = "retention"

    @JvmStatic
    fun levelKey(): String = "level"

    @JvmStatic
    fun messageKey(): String = "message"

    @JvmStatic
    fun timestampKey(): String = "timestamp"

    @JvmStatic
    fun dateKey(): String = "date"

    @JvmStatic
    fun errorCodeKey(): String = "errorCode"

    /** Joins buffered lines in one record; the ASCII record separator, plain in a regex too. */
    @JvmStatic
    fun recordSeparator(): String = "\u001E"

    @JvmStatic
    fun prefsName(): String = "sdk.Logger"

    @JvmStatic
    fun lastSendKey(): String = "lastSendTime"

    @JvmStatic
    fun levelVerboseName(): String = "VERBOSE"

    @JvmStatic
    fun levelDebugName(): String = "DEBUG"

    @JvmStatic
    fun levelInfoName(): String = "INFO"

    @JvmStatic
    fun levelWarningName(): String = "WARN"

    @JvmStatic
    fun levelErrorName(): String = "ERROR"
}
