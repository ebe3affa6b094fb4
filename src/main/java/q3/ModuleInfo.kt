package q3

/**
 * A module name and version as a log context (Core, Twitter, SignInWithApple, PushNotification).
 */
class ModuleInfo(val name: String, val version: String) : LogContext {
    override fun contextName(): String = name

    override fun contextParams(): Map<String, Any?> =
            hashMapOf(LogKeys.keyOf("moduleName") to name, LogKeys.keyOf("moduleVersion") to version)
}
