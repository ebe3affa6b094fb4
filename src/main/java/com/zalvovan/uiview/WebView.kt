/*
 * Shows a web view for one Contents object through a fluent builder. config and listener store
 * options, and show then displays the view, queues it until the session leaves NONE or
 * INITIALIZING, or reports FAILED with a result code. A per-class waiting flag in the companion
 * blocks another show of the same contents class while one is queued. The wrapped callback clears
 * that flag on OPENED, FAILED or CLOSED. buildConfig merges the contents defaults, the caller's
 * config, a stored per-class pre-config and any forced config, then stores the result back as the
 * next pre-config.
 */
package com.zalvovan.uiview

import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast

import zalvovan.session.Logger2

import app.auth.ActivityManager2
import app.auth.SessionManager
import app.auth.AuthState

import kotlin.reflect.KClass

class WebView(private val contents: Contents) {
    private var listener: OnWebViewEventListener? = null
    private var config: WebViewConfig? = null
    /**
     * Created on first use and bound to the contents code; it turns a numeric result code into the
     * WebViewResult sent with FAILED.
     */
    private val resultFactory: WebViewResult.Factory by lazy {
        WebViewResult.Factory(contents.global.contentsCodeInternal)
    }
    /**
     * Read once at construction, so a later setConfig for this class affects only WebView objects
     * created afterwards. It is keyed by getContentsName, not by the raw class name that
     * isWaitingForShow uses.
     */
    private var preConfig: WebViewConfig? = contentsPreConfig[getContentsName(contents.javaClass)]

    fun config(config: WebViewConfig): WebView {
        this@WebView.config = config
        return this@WebView
    }

    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // Wraps the caller's listener so each event is logged first. Without a call to listener,
        // showWhenLoadedGMC2 failures reach no one and addCallback receives null.
        listener = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                Logger2.logDebug(TAG, "WebView.show_callback ${state.name}")

                Logger2.logCallback("void WebView.show()", state.name)
                onWebViewEventListener.onEvent(state, result)
            }
        }

        return this@WebView
    }

    fun show() {
        "Parameters\nContents : ${contents.global.contentsName}".let {
            Logger2.logCalled("void WebView.show()", it)
            Logger2.logDebug(TAG, it)
        }

        // The call is logged before any state check, so a show that later fails still appears as
        // called.
        showWhenLoadedGMC2()
    }

    private fun showImmediately() {
        // These hooks clear this class's waiting flag on OPENED, FAILED and CLOSED, so a later
        // show is not rejected with code 9.
        val resultCallback = OnWebViewEventListener.COMPANION.addCallback(
            listener, hashMapOf(
                WebViewState.OPENED to {
                    isWaitingForShow[contents::class.java.name] = false

                    if (!contents.fromDeepLink) {
                        // Deep-link contents do not register this listener for deep links.
                        WebViewPlugin.Companion.setOnDeepLinkListener(listener)
                    }
                },
                WebViewState.FAILED to {
                    isWaitingForShow[contents::class.java.name] = false
                },
                WebViewState.CLOSED to {
                    isWaitingForShow[contents::class.java.name] = false
                }
            )
        )

        ActivityManager2.getInstance().activity?.run {
            // The checks below run in the callback given to loadUrl, so they see the activity's
            // state after loading starts.
            contents.loadUrl(this, resultCallback) {
                when {
                    // A finishing activity cannot host the view, so the show fails with code 10.
                    isFinishing -> {
                        resultFactory.create(10).let {
                            Logger2.logWarning(TAG, it.message)
                            resultCallback.onEvent(WebViewState.FAILED, it)
                        }
                    }
                    // Outside deep links, a second dialog for contents already showing fails with
                    // code 8.
                    !contents.fromDeepLink && WebViewDialog.Companion.isShowing(contents) -> {
                        resultFactory.create(8).let {
                            Logger2.logWarning(TAG, it.message)
                            resultCallback.onEvent(WebViewState.FAILED, it)
                        }
                    }
                    else -> {
                        // buildConfig runs here, before posting, so its pre-config store happens
                        // on the thread running this callback.
                        runOnUiThread(ShowImmediatelyRunnable(contents, this, resultCallback, buildConfig()))
                    }
                }
            }
        } ?: resultFactory.create(3).let {
            // Reached only when no activity is current. The failure goes through resultCallback,
            // so the waiting flag is still cleared.
            Logger2.logWarning(TAG, it.message)
            resultCallback.onEvent(WebViewState.FAILED, it)
        }
    }

    private fun showWhenLoadedGMC2() {
        // Compared with true because the map yields null for a class never queued.
        if (true == isWaitingForShow[contents::class.java.name]) {
            // This failure goes straight to listener, not through the wrapped callback, so the
            // existing waiting flag stays set.
            resultFactory.create(9).let {
                Logger2.logError(TAG, it.message)
                listener?.onEvent(WebViewState.FAILED, it)
            }
        } else {
            val state = SessionManager.getInstance().state
            when (state) {
                AuthState.NONE,
                AuthState.INITIALIZING -> {

                    // the session is not ready yet: either queue the show or fail
                    contents.global.let { global ->
                        if (global.waitForGMC2LoadedInternal) {
                            Logger2.logDebug(TAG, "session not initialized. waiting...")
                            Logger2.logDebug(TAG, "SessionImpl.getInstance().queue.add(show)")

                            // Set before queueing, so another show of the same class fails with
                            // code 9 until this one reaches OPENED, FAILED or CLOSED.
                            isWaitingForShow[contents::class.java.name] = true

                            SessionManager.getInstance().pendingTasks.add(
                                Runnable {
                                    Logger2.logDebug(TAG, "reserved show start")
                                    // The queued task re-enters at showImmediately and skips the
                                    // waiting check, which would otherwise reject its own flag.
                                    showImmediately()
                                }
                            )
                        } else {
                            // Without waitForGMC2LoadedInternal, an unready session fails at once
                            // with code 3, the same code used when no activity is available.
                            resultFactory.create(3).let {
                                Logger2.logError(TAG, it.message)
                                listener?.onEvent(WebViewState.FAILED, it)
                            }
                        }
                    }
                }
                else -> {
                    // Every session state other than NONE and INITIALIZING is treated as ready.
                    showImmediately()
                }
            }
        }
    }

    internal fun buildConfig(): WebViewConfig.Value {
        val defaultConfig = contents.defaultConfig
        // View settings come from this instance's config only when it has view settings. Otherwise
        // the stored pre-config is used, and it may be null.
        defaultConfig.updateViewConfig(
            if (config != null && config!!.isSetViewConfig()) {
                Logger2.logDebug(TAG, "buildConfig : viewConfig $config")
                config
            } else {
                Logger2.logDebug(TAG, "buildConfig: preViewConfig $preConfig")
                preConfig
            }
        )

        // Web settings are taken only from this instance's config, never from the pre-config.
        defaultConfig.updateWebConfig(config)

        defaultConfig.setByGMC2()

        // Applied last, so forced values override both caller settings and stored settings.
        val forcedConfig = contents.forcedConfig
        if (null != forcedConfig) {
            Logger2.logDebug(TAG, "buildConfig: forcedConfig $forcedConfig")
            defaultConfig.update(forcedConfig)
        }

        // Stores the merged config as this class's pre-config, so the next show without its own
        // view config reuses it. Deep-link shows leave the stored value untouched, and setConfig
        // may still refuse the store.
        if (!contents.fromDeepLink) {
            setConfig(contents::class.java, defaultConfig)
        }

        return defaultConfig.build()
    }

    companion object {
        internal val TAG = WebView::class.java.name

        /**
         * Requests the currently shown web view to close.
         */
        @JvmStatic
        fun close() {
            Logger2.logCalled("void WebView.close()", null)
            // Goes through WebViewBroadcast, so no reference to the shown WebView is needed.
            WebViewBroadcast.requestClose()
        }

        /**
         * 지원 가능한 컨텐츠
         */
        @JvmStatic
        fun contents(contents: Contents): WebView {
            return WebView(contents)
        }
        @JvmStatic
        fun contents(url: String?): WebView {
            // A null url is handed to CommonWebView unchanged.
            return WebView(CommonWebView(url))
        }

        /**
         * Keyed by the contents runtime class name. A missing entry means not waiting.
         */
        private var isWaitingForShow = HashMap<String, Boolean>()

        /**
         * SDK 버전
         */
        const val VERSION: String = "4.8.0.1.3"

        /*
            Mark - internal
         */
        private val contentsPreConfig = HashMap<String, WebViewConfig>()

       /**
        * Returns the class's own name when its superclass is missing or ends in "Contents", else
        * the superclass name. For B extends A extends Contents, A maps to A's name, and B's
        * superclass A fails the suffix test, so B also maps to A's name and shares A's pre-config.
        */
       private fun <T : Contents> getContentsName(c: Class<out T>): String {
            return if (c.superclass == null || c.superclass.name.endsWith("Contents")) {
                c.name
            } else {
                c.superclass.name
            }
        }

        /**
         * 컨텐츠 각각에 대한 기본 뷰 인자를 설정한다.
         * close 된 후 별도의 setConfig 가 없으면 설정된 기본 뷰 인자로 실행한다.
         *
         * @param contentsCls setConfig 를 호출한 컨텐츠 클래스
         * @param webViewConfig contentsCls 에 대한 기본 뷰 인자
         */
        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            "Parameters\nContents : ${contentsCls.simpleName}, WebViewConfig : $webViewConfig".let {
                Logger2.logCalled("void WebView.setConfig()", it)
                Logger2.logDebug(TAG, it)
            }

            // A class with no GLOBALS entry is always stored; one with an entry is stored only
            // while its disableSetConfigInternal flag is off.
            if (null == Contents.GLOBALS[contentsCls.kotlin]) {
                contentsPreConfig[getContentsName(contentsCls)] = webViewConfig
            } else {
                if (!Contents.GLOBALS[contentsCls.kotlin]!!.disableSetConfigInternal) {
                    contentsPreConfig[getContentsName(contentsCls)] = webViewConfig
                } else {
                    Logger2.logDebug(TAG, "DisableSetConfig")
                }
            }
        }

        /**
         * 컨텐츠 각각에 대한 기본 뷰 인자를 설정한다.
         * close 된 후 별도의 setConfig 가 없으면 설정된 기본 뷰 인자로 실행한다.
         *
         * @param contentsCls setConfig 를 호출한 컨텐츠 클래스
         * @param webViewConfig contentsCls 에 대한 기본 뷰 인자
         */
        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig) {
            // Delegates to the Class overload, so both forms share the same key and the same
            // disable check.
            WebView.setConfig(contentsCls.java, webViewConfig)
        }
    }
}
