package q3

/**
 * The module a Logger writes for: its name tags every line, and its params go into every saved
 * record.
 */
interface LogContext {
    fun contextName(): String

    fun contextParams(): Map<String, Any?>
}
