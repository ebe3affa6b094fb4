package q3

/**
 * Settings of the monitoring logger (Logger.config). Levels are compared with >=: a record at
 * printLevel or above goes to logcat, at saveLevel or above to an encrypted file, and at
 * uploadLevel or above it also schedules the upload. Lower records wait in a buffer of at most
 * bufferLimit lines, of which up to bufferSizeKb are written with the next saved record.
 */
class CallbackResult {
    /** Prints every level with the full message (SdkConfiguration's useLog). */
    var logAll: Boolean = false

    var printLevel: LogLevel = LogLevel.Info

    var saveLevel: LogLevel = LogLevel.Warning

    var uploadLevel: LogLevel = LogLevel.Error

    var bufferEnabled: Boolean = true

    var bufferSizeKb: Int = 64

    var bufferLimit: Int = 100

    /** Days a saved record stays eligible for upload. */
    var retentionPeriod: Int = 7

    var uploadDelaySeconds: Long = 10
}
