/*
 * Provides the base for web-view contents: each subclass works out a URL off the main thread, then
 * supplies the web-view stack with its client, chrome client, view manager and broadcast hooks.
 * Each listed subclass has a companion Global singleton, found by reflection and kept in a shared
 * map, and the companion object passes session events and deep links to those singletons. Global
 * also keeps a per-player skip count in preferences, and checkSkipCount compares it with a
 * threshold read from the session constant "skipCount". A Contents instance holds per-show state
 * such as url, postData, the deep-link flags and trackingId, and loadUrl fills url and postData
 * before it calls onLoadedUrl.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import app.auth.ActivityManager2
import app.auth.SessionListener
import app.auth.SessionManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import zalvovan.session.Logger2
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass

abstract class Contents {
    companion object {
        private val TAG = Contents::class.java.name
        /**
         * Built on first access, so the reflection for all nine listed classes runs then, and a
         * missing or malformed Global throws from whichever companion method touched GLOBALS
         * first. It is a HashMap, so iteration order is not the order listed here, and that order
         * decides which Global sees a deep link first.
         */
        val GLOBALS by lazy {
            hashMapOf<KClass<out Contents>, Global>(
                getGlobalContentsPair(CommonWebView::class),
                getGlobalContentsPair(Notice::class),
                getGlobalContentsPair(GameGuide::class),
                getGlobalContentsPair(SelfCertification::class),
                getGlobalContentsPair(ChannelConnect::class),
                getGlobalContentsPair(Coupon::class),
                getGlobalContentsPair(CustomerSupport::class),
                getGlobalContentsPair(Forum::class),
                getGlobalContentsPair(Promotion::class))
        }

        // Looks up the object named "<contents class name>Global" and reads its INSTANCE field.
        private fun getGlobalContentsPair(cls: KClass<out Contents>): Pair<KClass<out Contents>, Global> {
            // The Java binary name gets the suffix, so a class a.b.Notice maps to
            // a.b.NoticeGlobal. A Kotlin object compiles to a class with a static INSTANCE field,
            // which is why field.get(null) needs no receiver.
            val globalName = "${cls.java.name}Global"
            val contentsGlobalInstance = try {
                val clazz = Class.forName(globalName)
                val field = clazz.getField("INSTANCE")
                field.get(null)
            } catch (ex: ClassNotFoundException) {
                throw ClassNotFoundException("${globalName}를 구현해주세요. ex. object NewContentsObject: Contents.Global()")
            } catch (ex: NoSuchFieldException) {
                throw NoSuchFieldException("${globalName}는  object 클래스여야 합니다. ex. object NewContentsObject: Contents.Global()")
            }
            // A class that exists but whose INSTANCE is not a Global is reported as a
            // NullPointerException carrying the explanatory message.
            val contentsGlobal = (contentsGlobalInstance as? Global) ?: throw NullPointerException("${globalName}는 Contents.Global을 상속받아야합니다. ex. object NewContentsObject: Contents.Global()")

            return cls to contentsGlobal
        }

        /**
         * Adds or replaces an entry, so registering an already present class overwrites its
         * Global. The first call also triggers the lazy reflective build of the built-in entries.
         */
        fun registerContents(contentsCls: KClass<out Contents>, contentsGlobal: Global) {
            GLOBALS[contentsCls] = contentsGlobal
        }

        fun onCreatedSession() {
            GLOBALS.forEach { it.value.onCreatedSession() }
        }

        fun onUpdatedSession(sessionEventType: Int) {
            GLOBALS.forEach { it.value.onUpdatedSession(sessionEventType) }
        }

        fun onSignedSession() {
            GLOBALS.forEach { it.value.onSignedSession() }
        }

        fun onInitializedSession() {
            GLOBALS.forEach { it.value.onInitializedSession() }
        }

        /**
         * Stops at the first Global that returns true. The default onDeepLink returns true for a
         * null activity or uri and for every URI whose host matches contentsName, so only a host
         * mismatch passes the link on to the next Global.
         */
        fun onDeepLink(activity: Activity?, uri: Uri?) {
            for (contentsGlobal in GLOBALS) {
                if (contentsGlobal.value.onDeepLinkInternal(activity, uri)) {
                    break
                }
            }
        }
    }

    /**
     * A URLResult carries either a failure or a url with optional postData, and the two secondary
     * constructors each fill only one side. loadUrl treats a non-null failedResult as failure
     * whatever url holds.
     */
    data class URLResult(val failedResult: WebViewResult?, val url: String?, val postData: ByteArray?) {
        constructor(failedResult: WebViewResult) : this(failedResult, null, null)

        constructor(url: String?, postData: ByteArray?) : this(null, url, postData)
    }

    /**
     * Runs doInBackgroundTask on a new thread, then hands its result to onPostExecuteTask on the
     * main thread.
     */
    protected class LoadUrlTask(
            private val doInBackgroundTask: () -> URLResult,
            private val onPostExecuteTask: (result: URLResult) -> Unit
    ) : Runnable {
        private var mResult: URLResult? = null
        /**
         * Bound to the main looper, so onPostExecuteTask runs on the UI thread whichever thread
         * called execute.
         */
        private val mResultHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // run stores mResult before sending the only message, so it is set by the time
                // this handler runs.
                onPostExecuteTask(mResult!!)
            }
        }

        fun execute() {
            // Every execute starts a fresh thread, and nothing cancels it or guards against
            // executing twice.
            Thread(this).start()
        }

        override fun run() {
            // If doInBackgroundTask throws, the exception ends the background thread before any
            // message is sent, so onPostExecuteTask never runs.
            mResult = doInBackgroundTask()
            mResultHandler.sendEmptyMessage(0)
        }
    }

    abstract class Global : SessionListener {
        companion object {
            private val TAG = Global::class.java.name
            /**
             * Returns the "skipCount" session constant when it parses to a non-negative Int and
             * falls back to 3 otherwise. For example, "5" gives 5, while "-1", "abc" (also
             * logged), an absent constant or no session each give 3.
             */
            fun getGmc2SkipCount(): Int {
                var skipCount = ""
                val sessionManager = SessionManager.getInstance()
                sessionManager?.let {
                    skipCount = it.getConstant("skipCount") ?: ""
                }
                if (skipCount.isNotEmpty()) {
                    return try {
                        val result = skipCount.toInt()
                        if (result < 0) {
                            3
                        } else {
                            result
                        }
                    } catch (e: NumberFormatException) {
                        Logger2.logWarning(TAG, "Invalid skipCount : $skipCount")
                        3
                    }
                }
                return 3
            }
        }

        /**
         * Lazy because contentsCode is abstract and is only safe to read once the subclass is
         * initialised.
         */
        protected val resultFactory by lazy {
            WebViewResult.Factory(contentsCode)
        }

        /**
         * Compared with the deep-link host to decide whether a link belongs to this Global.
         */
        abstract val contentsName: String

        // Protected, so that the Java globals' protected getters override them; other classes read
        // them through the *Internal accessors.
        protected abstract val contentsCode: Int
        protected abstract val preferenceConfig: WebViewPreference.Config

        protected open val disableSetConfig: Boolean = false
        protected open val waitForGMC2Loaded: Boolean = false

        val contentsCodeInternal: Int get() = contentsCode
        val preferenceConfigInternal: WebViewPreference.Config get() = preferenceConfig
        internal val disableSetConfigInternal: Boolean get() = disableSetConfig
        internal val waitForGMC2LoadedInternal: Boolean get() = waitForGMC2Loaded

        /**
         * Each *Internal method is the entry point for other classes and forwards to a protected
         * open method that subclasses override.
         */
        fun getWebViewControllerInternal(
                activity: Activity,
                dialog: Dialog,
                contents: Contents,
                listener: OnWebViewEventListener,
                config: WebViewConfig.Value
        ): WebViewController {
            return getWebViewController(activity, dialog, contents, listener, config)
        }

        protected open fun getWebViewController(
                activity: Activity,
                dialog: Dialog,
                contents: Contents,
                listener: OnWebViewEventListener,
                config: WebViewConfig.Value
        ): WebViewController {
            return WebViewController(activity, dialog, contents, listener, config)
        }

        internal fun onDeepLinkInternal(activity: Activity?, uri: Uri?): Boolean {
            return onDeepLink(activity, uri)
        }

        /**
         * Returning true means the link was consumed and ends the loop in Contents.onDeepLink. A
         * URI whose host equals contentsName and whose path is "/show" goes to onShowDeepLink.
         */
        protected open fun onDeepLink(activity: Activity?, uri: Uri?): Boolean {
            if (activity == null) {
                Logger2.logWarning(TAG, "activity is null")
                return true
            }

            if (uri == null) {
                Logger2.logWarning(TAG, "onDeepLink: uri is null")
                return true
            }

            if (uri.host != contentsName) {
                return false
            }

            // A matching host with no path is still consumed, and the user sees an error dialog
            // instead.
            if (uri.path.isNullOrEmpty()) {
                val failedResult = resultFactory.create(11, fromDeepLink = true)
                Logger2.logWarning(TAG, failedResult.message)
                DialogUtil.showErrorDialog(activity, failedResult.resultCode)
                return true
            }

            when (uri.path) {
                "/show" -> {
                    onShowDeepLink(activity, uri)
                    return true
                }
                "/callback" -> {
                    // The listener is notified with CLOSED and RESULT_OK, then cleared, so a
                    // second "/callback" finds no listener and notifies nothing.
                    val deepLinkListener = WebViewPlugin.Companion.getOnDeepLinkListener()
                    deepLinkListener?.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                    WebViewPlugin.Companion.setOnDeepLinkListener(null)
                    return true
                }
                "/close" -> {
                    // Asks the open web view whose id equals the closeId query parameter to close,
                    // with a null result.
                    WebViewBroadcast.requestClose(null, uri.getQueryParameter("closeId"))
                    return true
                }
            }

            // Paths not handled above go to the subclass first, and only if it declines is the
            // error dialog shown.
            if (onOtherDeepLink(activity, uri)) {
                return true
            }

            val failedResult = resultFactory.create(12, fromDeepLink = true)
            Logger2.logWarning(TAG, failedResult.message)
            DialogUtil.showErrorDialog(activity, failedResult.resultCode)
            return true
        }

        protected open fun onOtherDeepLink(activity: Activity, uri: Uri): Boolean {
            return false
        }

        /**
         * Reads the callback, close and closeId query parameters before showing, because the
         * listener below uses them after the view opens or closes.
         */
        protected open fun onShowDeepLink(activity: Activity, showPathUri: Uri) {
            val callbackKitName = showPathUri.getQueryParameter("callback")
            val closeKitName = showPathUri.getQueryParameter("close")
            val closeId = showPathUri.getQueryParameter("closeId")
            val contents = getContentsForShowDeepLink(activity, showPathUri)
            contents?.run {
                // Marking fromDeepLink makes a later load failure in loadUrl show an error dialog,
                // and callbackKitName is stored on the instance for the web-view stack.
                fromDeepLink = true
                this.callbackKitName = callbackKitName
                WebView.contents(contents)
                        .listener(object : OnWebViewEventListener {
                            override fun onEvent(state: WebViewState, result: WebViewResult) {
                                when (state) {
                                    WebViewState.FAILED -> Logger2.logDebug(TAG, "onDeepLink $contentsName Failed")
                                    WebViewState.OPENED -> {
                                        Logger2.logDebug(TAG, "onDeepLink $contentsName Opened")
                                        // Once this view has opened, a close deep link naming
                                        // closeKitName and closeId is started, unless no close
                                        // parameter was given.
                                        if (closeKitName.isNullOrEmpty()) {
                                            return
                                        }
                                        Logger2.logDebug(TAG, "start close $closeKitName deeplink.")
                                        val uri = WebViewDeepLinkUtil.getCloseUri(closeKitName, closeId)
                                        WebViewDeepLinkUtil.startDeepLink(activity.applicationContext, uri)
                                        return
                                    }
                                    WebViewState.REWARDED -> {
                                        Logger2.logDebug(TAG, "onDeepLink $contentsName Rewarded")
                                        val uri = WebViewDeepLinkUtil.getRewardedUri()
                                        WebViewDeepLinkUtil.startDeepLink(activity, uri)
                                        return
                                    }
                                    WebViewState.CLOSED -> {
                                        Logger2.logDebug(TAG, "onDeepLink $contentsName Closed")
                                        // Without a callback parameter, closing starts no further
                                        // deep link.
                                        if (callbackKitName.isNullOrEmpty()) {
                                            return
                                        }
                                        Logger2.logDebug(TAG, "start callback deeplink.")
                                        val uri = WebViewDeepLinkUtil.getCallbackUri(callbackKitName)
                                        WebViewDeepLinkUtil.startDeepLink(activity, uri)
                                        return
                                    }
                                }
                            }
                        })
                        .show()
            }
        }

        /**
         * With the default null, a "/show" link is consumed but shows nothing.
         */
        protected open fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
            return null
        }

        /**
         * Returns -9999 when the location parameter is missing or not numeric. For example,
         * "?location=2" gives 2 and "?location=x" gives -9999.
         */
        protected fun getLocation(uri: Uri): Int {
            return try {
                Integer.parseInt(uri.getQueryParameter("location") ?: "-9999")
            } catch (e: NumberFormatException) {
                -9999
            }
        }

        /**
         * The rejected location is appended to the failure message before the error dialog is
         * shown.
         */
        protected fun onInvalidLocation(activity: Activity, location: Int) {
            val failedResult = resultFactory.create(7, fromDeepLink = true, additionalMessage = location.toString())
            Logger2.logWarning(TAG, "[$contentsName] ${failedResult.message}")
            DialogUtil.showErrorDialog(activity, failedResult.resultCode)
        }

        override fun onCreatedSession() {

        }

        override fun onUpdatedSession(sessionEventType: Int) {
            // Globals whose preference config has no skip-count key never track skips.
            if(preferenceConfig.skipCountKey == null) {
                return
            }

            if (sessionEventType == 4 || sessionEventType == 3) {
                val context = ActivityManager2.getInstance().context
                val preference = WebViewPreference.with(context, preferenceConfig)
                val skipCount = preference.getSkipCount(SessionManager.getInstance().playerId)
                // Raises the stored count to at least the threshold plus one, otherwise adds one.
                // With a threshold of 3, a stored 2 becomes 4 and a stored 7 becomes 8, and either
                // value passes checkSkipCount.
                val count = if (skipCount <= getGmc2SkipCount()) getGmc2SkipCount() + 1L else skipCount + 1L
                preference.setSkipCount(SessionManager.getInstance().playerId, count)
            }
        }

        override fun onSignedSession() {
            if (preferenceConfig.skipCountKey == null) {
                return
            }

            val context = ActivityManager2.getInstance().context
            val preference = WebViewPreference.with(context, preferenceConfig)
            // Each signed session adds one to this player's count. With a threshold of 3, a stored
            // 3 becomes 4, which is the first count checkSkipCount lets through.
            val count = preference.getSkipCount(SessionManager.getInstance()?.playerId) + 1
            WebViewPreference.with(context, preferenceConfig).setSkipCount(SessionManager.getInstance()?.playerId, count)
        }

        override fun onInitializedSession() {

        }
    }

    /**
     * Set only by onShowDeepLink, and it decides whether loadUrl shows an error dialog on failure.
     */
    internal var fromDeepLink = false
    internal open val isShowInvisibly = false
    /**
     * url and postData are written only when loadUrl succeeds, and a null url becomes "".
     */
    internal var url = ""
    internal var postData: ByteArray? = null
        private set
    /**
     * Set whenever checkDoNotShowToday runs, including when the check passes.
     */
    internal var doNotShowTodayKey: String? = null
        private set
    internal open val forcedConfig: WebViewConfig? = null
    internal var callbackKitName: String? = null

    /**
     * Random UUID hex digits without dashes, uppercased, giving 32 characters per instance.
     * closeThisWebView uses it as the close id.
     */
    val trackingId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ENGLISH)

    abstract val global: Global
    internal abstract val defaultConfig: WebViewConfig

    internal open val adjustResize: Boolean = true
    /**
     * Follows adjustResize: resize the window for the soft keyboard when true, otherwise leave the
     * window as it is.
     */
    internal open val softInputMode: Int
        get() = when (adjustResize) {
            true -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        }
    protected open val hardwareAcceleration: Boolean = true
    internal val isHardwareAcceleration: Boolean
        get() = hardwareAcceleration

    /**
     * Uses the Global's code, so this instance's results carry the same contents code as its
     * Global's.
     */
    protected val resultFactory by lazy {
        WebViewResult.Factory(global.contentsCodeInternal)
    }

    protected abstract fun onLoadUrl(context: Context): URLResult
    /**
     * onLoadUrl runs on the background thread, so it may block but must not touch views, and
     * everything in onPostExecuteTask runs on the main thread.
     */
    internal open fun loadUrl(context: Context, listener: OnWebViewEventListener?, onLoadedUrl: () -> Unit) {
        LoadUrlTask(
                doInBackgroundTask = {
                    onLoadUrl(context)
                },
                onPostExecuteTask = { result ->
                    val failedResult = result.failedResult
                    if (failedResult != null) {
                        Logger2.logWarning(TAG, failedResult.message)

                        // A subclass returning true takes over the failure: no error dialog is
                        // shown and no FAILED event is sent.
                        if (onLoadUrlFailed(context, result, listener)) {
                            return@LoadUrlTask
                        }

                        if (fromDeepLink) {
                            // A context that is not an Activity is passed on as null.
                            DialogUtil.showErrorDialog(context as? Activity, failedResult.resultCode)
                        }
                        listener?.onEvent(WebViewState.FAILED, failedResult)
                    } else {
                        url = result.url ?: ""
                        postData = result.postData
                        onLoadedUrl.invoke()
                    }
                }
        ).execute()
    }

    internal fun getWebViewClientInternal(controller: BaseWebViewController): NMWebViewClient {
        return getWebViewClient(controller)
    }

    protected open fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return NMWebViewClient(controller)
    }

    internal fun getWebChromeClientInternal(controller: BaseWebViewController): NMWebChromeClient {
        return getWebChromeClient(controller)
    }

    protected open fun getWebChromeClient(controller: BaseWebViewController): NMWebChromeClient {
        return NMWebChromeClient(controller)
    }

    internal fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return getViewManager(controller, config)
    }

    protected open fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return ViewManager(controller, config)
    }

    internal fun onReceivedBroadcastInternal(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean {
        return onReceivedBroadcast(activity, action, extras, controller)
    }

    protected open fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean {
        return false
    }

    protected open fun onLoadUrlFailed(context: Context, result: URLResult, listener: OnWebViewEventListener?): Boolean {
        return false
    }

    internal fun onOpenedInternal(activity: Activity, controller: BaseWebViewController) {
        onOpened(activity, controller)
    }

    /**
     * Both onOpened and onClosed come in two overloads, and by default the controller overload
     * forwards to the simpler one, so subclasses may override either.
     */
    protected open fun onOpened(activity: Activity, controller: BaseWebViewController) {
        onOpened(activity)
    }

    protected open fun onOpened(activity: Activity) {
    }

    internal fun onClosedInternal(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        return onClosed(activity, controller, result)
    }

    protected open fun onClosed(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        return onClosed(activity, result)
    }

    protected open fun onClosed(activity: Activity, result: WebViewResult?): WebViewResult? {
        return result
    }

    /**
     * A null return means the check passed. A non-null URLResult is a failure meant to be returned
     * from onLoadUrl.
     */
    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        doNotShowTodayKey = key
        val preference = WebViewPreference.with(context, global.preferenceConfigInternal)
        if (preference.isNotShowToday(key)) {
            return toUrlResult(resultFactory.create(5, prefix = prefix))
        }
        return null
    }

    protected fun checkSkipCount(context: Context, prefix: String = ""): URLResult? {
        val preference = WebViewPreference.with(context, global.preferenceConfigInternal)
        val count = preference.getSkipCount(SessionManager.getInstance().playerId)
        // A count at or below the threshold fails. With a threshold of 3, a count of 3 fails with
        // "3" in the message and a count of 4 passes.
        if (count <= Global.getGmc2SkipCount()) {
            return toUrlResult(resultFactory.create(6, prefix = prefix, additionalMessage = "$count"))
        }
        return null
    }

    protected fun checkSignIn(prefix: String = ""): URLResult? {
        // Fails when there is no session or the game token is null or empty.
        if (SessionManager.getInstance()?.gameToken.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(1, prefix = prefix))
        }
        return null
    }

    protected fun toUrlResult(result: WebViewResult): URLResult = URLResult(result)

    /**
     * Closes the web view registered under this instance's trackingId, the same mechanism the
     * "/close" deep link uses with its closeId.
     */
    protected fun closeThisWebView(result: WebViewResult = WebViewResult.RESULT_OK) {
        WebViewBroadcast.requestClose(result, trackingId)
    }
}
