/*
 * Writes log lines to Logcat and, for important levels, to encrypted files that a background job
 * later uploads. Each log call prints a tagged Logcat line and, when buffering is on, hands the
 * raw message to addBuffer, which runs on one shared executor thread. Lower levels only join an
 * in-memory trail of recent lines. Levels at or above the save level are written to a file
 * together with that trail, and may enqueue an upload. The companion holds all shared state, so
 * init must run before any logging, and each return to the foreground also schedules an upload,
 * limited to once an hour.
 */
package com.zalvovan.logger

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import q3.CallbackResult
import q3.LogContext
import q3.LogKeys
import q3.LogLevel
import q3.NetworkResult
import q3.SdkManager
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

open class Logger(val tag: String?, var context: LogContext) {

    companion object {

        /**
         * Leads every bracket signature built by log and also serves as the WorkManager tag, so
         * all upload work shares it.
         */
        internal const val logPrefix = "NML"

        @JvmStatic
        val config = CallbackResult()

        @JvmStatic
        val commonParams = hashMapOf<String, Any?>()

        /**
         * Recent lines below the save level, oldest first; read and changed only inside executor
         * tasks, which keeps access serial.
         */
        internal val logBuffer = arrayListOf<String>()

        /**
         * One thread runs every addBuffer task in submit order, so buffer changes and file writes
         * never overlap.
         */
        internal val executor = Executors.newSingleThreadExecutor()

        internal lateinit var logFormatter: SimpleDateFormat

        internal lateinit var applicationContext: Context

        internal var serverUrl: URL? = null

        internal lateinit var lifeCycleObserver: LoggerLifeCycleObserver

        private var lastContext: LogContext? = null

        /**
         * Milliseconds of the last successful upload; set by SendLogWorker and reloaded from
         * preferences on each foreground start.
         */
        internal var lastSendTime: Long = 0

        @JvmStatic
        var authenticateValue: String? = null
            set(value) {
                // Values already starting with "BASIC " in any letter case are kept; others get
                // the prefix, e.g. "abc" becomes "BASIC abc"; the stored result is also passed to
                // SdkManager.
                field = if (value != null && value.startsWith("BASIC ", true)) value else String.format("BASIC %s", value ?: "")
                SdkManager.setAuthenticate(field)
            }

        @JvmStatic
        fun init(context: Context, url: URL) {
            // Must run before any log call, because applicationContext and logFormatter are
            // lateinit and every save and buffer step reads them.
            applicationContext = context
            serverUrl = url
            // The observer is created and registered only on the first call; registration is
            // posted to the main thread, where process lifecycle observers are added.
            if (!::lifeCycleObserver.isInitialized) {
                lifeCycleObserver = LoggerLifeCycleObserver()
                Handler(Looper.getMainLooper()).post(LifecycleRegistrar)
            }
            logFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        }

        /**
         * isForce is true only from foreground starts, and only that path is limited by the
         * one-hour check; calls from addBuffer always schedule.
         */
        internal fun enqueueSendWork(isForce: Boolean) {
            // skip when the last upload happened less than an hour ago
            if (isForce && System.currentTimeMillis() - lastSendTime < 3600000) {
                return
            }
            val TAG = logPrefix
            val workManager = WorkManager.getInstance(applicationContext)
            // Canceling earlier work under the same tag keeps at most one pending upload, and each
            // new call restarts the delay.
            workManager.cancelAllWorkByTag(TAG)
            // The worker receives URL, credentials and retention through input data rather than
            // reading this object.
            val inputData = Data.Builder()
                    .putString(LogKeys.urlKey(), serverUrl?.toString())
                    .putString(LogKeys.authenticateKey(), authenticateValue)
                    .putInt(LogKeys.retentionKey(), config.retentionPeriod)
                    .build()

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val request = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                    .addTag(TAG)
                    .setConstraints(constraints)
                    .setInitialDelay(config.uploadDelaySeconds, TimeUnit.SECONDS)
                    .setInputData(inputData)
                    .build()
            workManager.enqueue(request)
        }

        internal fun createUtcFormatter(): SimpleDateFormat {
            // A new formatter on each call; for timestamp 0 it yields 1970-01-01T00:00:00.000Z.
            return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
    }

    constructor(context: LogContext) : this(null, context)

    /**
     * Gives wifi or celluar from the active network; other transports or no active network give
     * none. From API 23 network capabilities are read, below that the older network info type.
     */
    private val networkType: String
        get() {
            var result = "none"
            val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                    result = when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celluar"
                        else -> "none"
                    }
                }
            } else {
                cm.activeNetworkInfo?.run {
                    result = when (type) {
                        ConnectivityManager.TYPE_WIFI -> "wifi"
                        ConnectivityManager.TYPE_MOBILE -> "celluar"
                        else -> {
                            "none"
                        }
                    }
                }
            }
            return result
        }

    private val callerInfo: String
        get() {
            // The result stays empty unless a frame named getCallerInfo is on the current stack.
            // After that frame, the first frame from outside Logger is reported. Example: class
            // com.a.Foo, method bar, line 12 gives "(Foo.bar, 12)".
            var callerInfo = ""
            val thread = Thread.currentThread()
            val stackTrace = thread.stackTrace
            var found = false
            for (e in stackTrace) {
                if (!found) {
                    // The JVM name of this property's getter is getCallerInfo, so the search
                    // starts at this very frame and then skips Logger frames such as log and d.
                    found = e.methodName == "getCallerInfo"
                }
                if (found) {
                    val className = e.className
                    // Only this exact class name is skipped, so frames of a Logger subclass count
                    // as outside.
                    if (className != Logger::class.qualifiedName) {
                        callerInfo = "(${className.split(".").last()}.${e.methodName}, ${e.lineNumber})"
                        break
                    }
                }
            }
            return callerInfo
        }

    /**
     * Subclasses can return extra parameters; addBuffer merges them after commonParams and before
     * per-call parameters.
     */
    open fun makeDefaultContext(): HashMap<String, out Any?>? = null

    private fun buildLogJson(message: String?, level: LogLevel, timestamp: Long, parameters: HashMap<String, Any?>): String {
        // Device and app fields go in first, so the putAll of parameters below replaces any of
        // them that share a key.
        val jsonKv = hashMapOf<String, Any?>()
        jsonKv[LogKeys.keyOf("bundleId")] = applicationContext.packageName
        jsonKv[LogKeys.keyOf("modelName")] = NetworkResult.modelName()
        jsonKv[LogKeys.keyOf("appVersion")] = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        jsonKv[LogKeys.keyOf("loggerVersion")] = "1.0.4"
        jsonKv[LogKeys.keyOf("os")] = "AOS"
        jsonKv[LogKeys.keyOf("osVersion")] = Build.VERSION.RELEASE
        jsonKv[LogKeys.keyOf("networkType")] = networkType
        jsonKv[LogKeys.levelKey()] = NetworkResult.levelValue(level)
        jsonKv[LogKeys.messageKey()] = message
        jsonKv[LogKeys.timestampKey()] = timestamp
        jsonKv[LogKeys.dateKey()] = createUtcFormatter().format(Date(timestamp))
        jsonKv.putAll(parameters)

        // Collection.remove drops one null value per call, so the loop repeats until none remain
        // and JSONObject sees only non-null values.
        while (jsonKv.values.remove(null)) {
        }
        return JSONObject(jsonKv).toString()
    }

    /**
     * Only ON_START does work: it reloads the last send time written by SendLogWorker, then
     * schedules an upload subject to the hour limit.
     */
    class LoggerLifeCycleObserver : Application(), LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun enterBackground() {
            Log.i("Logger", "logger into background!")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun enterForeground() {
            Log.i("Logger", "logger into foreground!")
            lastSendTime = applicationContext.getSharedPreferences(LogKeys.prefsName(), Context.MODE_PRIVATE).getLong(LogKeys.lastSendKey(), 0)
            enqueueSendWork(true)
        }
    }

    /**
     * Posted by init to the main looper to add the observer to the process lifecycle.
     */
    internal object LifecycleRegistrar : Runnable {
        override fun run() {
            val lifecycleOwner = ProcessLifecycleOwner.get()
            lifecycleOwner.lifecycle.addObserver(lifeCycleObserver)
        }
    }

    private fun getLevelName(level: LogLevel): String {
        return when (level) {
            LogLevel.Error -> LogKeys.levelErrorName()
            LogLevel.Warning -> LogKeys.levelWarningName()
            LogLevel.Info -> LogKeys.levelInfoName()
            LogLevel.Verbose -> LogKeys.levelVerboseName()
            LogLevel.Debug -> LogKeys.levelDebugName()
        }
    }

    private fun printToLogcat(level: LogLevel, message: String) {
        val config = Logger.config

        // logAll prints every level; otherwise only levels at or above printLevel reach Logcat,
        // tagged with the context name rather than the bracket signature.
        if (config.logAll || level >= config.printLevel) {
            when (level) {
                LogLevel.Error -> android.util.Log.e(context.contextName(), message)
                LogLevel.Warning -> android.util.Log.w(context.contextName(), message)
                LogLevel.Info -> android.util.Log.i(context.contextName(), message)
                LogLevel.Debug -> android.util.Log.d(context.contextName(), message)
                LogLevel.Verbose -> android.util.Log.v(context.contextName(), message)
            }
        }
    }

    private fun saveToFile(message: String, level: LogLevel, parameters: HashMap<String, Any?>, force: Boolean): Boolean {
        val dir = File(applicationContext.filesDir, "_monitoringLog")
        if (!dir.exists()) {
            dir.mkdir()
        }
        val timestamp = System.currentTimeMillis()
        val path = "$timestamp.nmlog"
        val logFile = File(dir, path)
        // The file name is the current millisecond, so two saves in one millisecond share a name:
        // with force the later overwrites, without it nothing is written and false is returned.
        if (!force && logFile.exists()) {
            return false
        }
        val data = buildLogJson(message, level, timestamp, parameters)
        // The file holds only the encrypted JSON; SendLogWorker reverses it with
        // SdkManager.decrypt.
        val encrypted = SdkManager.encrypt(data)
        logFile.writeText(encrypted)
        return true
    }

    fun addBuffer(message: String?, functionName: String, type: LogLevel, errorCode: String?, parameters: HashMap<String, out Any?>?): Unit {
        // Everything, including the save level check, runs later on the executor thread, so the
        // caller never waits on disk or encryption.
        executor.submit(Runnable {
            if (type >= config.saveLevel) {
                // Later sources win on equal keys: context params, then commonParams,
                // makeDefaultContext, per-call parameters and finally the error code argument.
                val params = context.contextParams().toMutableMap() as HashMap<String, Any?>
                params.putAll(commonParams)
                val additional = makeDefaultContext()
                if (additional != null) {
                    params.putAll(additional)
                }
                if (parameters != null) {
                    params.putAll(parameters)
                }
                if (errorCode != null) {
                    params[LogKeys.errorCodeKey()] = errorCode
                }
                while (params.values.remove(null)) {
                }

                // The parameter JSON length is charged against the buffer size to decide how much
                // trail may be attached.
                val jsonLength = JSONObject(params).toString().length
                val messageParts = arrayListOf<String>()
                if (message != null) {
                    messageParts.add(message)
                }
                // Read back from params, so an error code passed inside the parameters map is
                // appended even when the argument is null.
                val code = params[LogKeys.errorCodeKey()]
                if (code != null) {
                    messageParts.add(code as String)
                }
                val separator = LogKeys.recordSeparator()
                var buffer = logBuffer.joinToString(separator)
                if (buffer.isNotEmpty()) {
                    // Example: bufferSizeKb 4 and a 300-character parameter JSON leave 4096 - 300
                    // = 3796 characters. Only the oldest entry is dropped, once, so the kept trail
                    // can still be longer; when available is zero or less the trail is left out.
                    val available = config.bufferSizeKb * 1024 - jsonLength
                    if (available > 0) {
                        // drop the oldest buffered entry when the buffer does not fit
                        if (buffer.length > available) {
                            val firstSeparator = separator.toRegex().find(buffer, 0)
                            if (firstSeparator != null) {
                                buffer = buffer.substring(firstSeparator.range.last + 1)
                            }
                        }
                        messageParts.add(buffer)
                    }
                }
                // Message, error code and trail are joined with the record separator, which the
                // worker later turns into a literal \n.
                val finalMessage = messageParts.joinToString(separator)
                saveToFile(finalMessage, type, params, true)
                // The trail is cleared after each saved entry, so every trail line is written at
                // most once.
                logBuffer.clear()
                if (type >= config.uploadLevel) {
                    enqueueSendWork(false)
                }
            } else {
                // Below the save level entries only join the trail, which keeps at most
                // bufferLimit lines by dropping the oldest.
                if (logBuffer.size >= config.bufferLimit) {
                    logBuffer.removeAt(0)
                }

                var entry = message ?: ""
                // functionName carries the caller info from log, so an entry has the form [local
                // time] message (Foo.bar, 12).
                entry = "[${logFormatter.format(Date())}] $entry $functionName"

                logBuffer.add(entry)
            }
        })
    }

    fun log(message: String, category: String?, level: LogLevel, errorCode: String?, parameters: HashMap<String, out Any?>?): Unit {
        // Example: tag net, context name Main and category MethodCall give
        // [NML|net|Main|L|MethodCall], where L is the level name from LogKeys.
        val signature = arrayListOf<String>()
        signature.add(logPrefix)
        if (tag != null) {
            signature.add(tag)
        }
        signature.add(context.contextName())
        signature.add(getLevelName(level))
        if (category != null) {
            signature.add(category)
        }
        val tag = "[" + signature.joinToString("|") + "]"
        val callerInfo = callerInfo
        val config = Logger.config
        // Without logAll, levels at or above saveLevel print only the error code, or ERROR_UNKNOWN
        // when none is given, instead of the message text.
        val msg = if (config.logAll) {
            tag + " " + message + " " + callerInfo
        } else {
            tag + " " + if (level >= config.saveLevel) errorCode ?: "ERROR_UNKNOWN" else message
        }
        printToLogcat(level, msg)
        // The buffer gets the raw message, not the bracketed line, with the caller info as its
        // function name.
        if (config.bufferEnabled) {
            addBuffer(message, callerInfo, level, errorCode, parameters)
        }
    }

    /**
     * Trace helpers log at Debug under a fixed category; a null signature becomes an empty
     * message.
     */
    fun methodCall(signature: String?): Unit {
        log(signature ?: "", "MethodCall", LogLevel.Debug, null, null)
    }

    fun methodFinish(signature: String?): Unit {
        log(signature ?: "", "MethodFinish", LogLevel.Debug, null, null)
    }

    fun d(message: String): Unit {
        log(message, null, LogLevel.Debug, null, null)
    }

    fun i(message: String): Unit {
        log(message, null, LogLevel.Info, null, null)
    }

    fun w(message: String, errorCode: String): Unit {
        log(message, null, LogLevel.Warning, errorCode, null)
    }

    fun w(message: String, errorCode: String, parameters: HashMap<String, out Any?>?): Unit {
        log(message, null, LogLevel.Warning, errorCode, parameters)
    }

    fun e(message: String, errorCode: String): Unit {
        log(message, null, LogLevel.Error, errorCode, null)
    }

    fun e(message: String, errorCode: String, parameters: HashMap<String, out Any?>?): Unit {
        log(message, null, LogLevel.Error, errorCode, parameters)
    }
}
