package q3

/**
 * Levels of the monitoring logger, in ascending order: Logger compares them with >= against the
 * print, save and upload thresholds of its config.
 */
enum class LogLevel {
    Verbose,
    Debug,
    Info,
    Warning,
    Error
}
