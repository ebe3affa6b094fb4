package q3

import android.content.Context
import android.os.Build
import java.util.Calendar

/**
 * Values that the monitoring logger puts into its records and uses to pick the records to upload.
 */
object NetworkResult {
    @JvmStatic
    fun modelName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** The level as it is sent in a record. */
    @JvmStatic
    fun levelValue(level: LogLevel): String = when (level) {
        LogLevel.Verbose -> LogKeys.levelVerboseName()
        LogLevel.Debug -> LogKeys.levelDebugName()
        LogLevel.Info -> LogKeys.levelInfoName()
        LogLevel.Warning -> LogKeys.levelWarningName()
        LogLevel.Error -> LogKeys.levelErrorName()
    }

    /** The time [days] days from [now] (negative for the past), in milliseconds. */
    @JvmStatic
    fun startTime(context: Context, now: Long, days: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return calendar.timeInMillis
    }
}
