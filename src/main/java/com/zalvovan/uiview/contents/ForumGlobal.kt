/*
 * Holds the shared settings for forum contents: the type constants, contents code 4, the name
 * "forum" and the preference keys. getContentsForShowDeepLink reads the deep link's type and
 * guildId parameters and maps them to a Forum subclass; for invalid input it logs a warning, shows
 * an error dialog and returns null. getWebViewController supplies a controller that shows the
 * progress bar, syncs the back and forward state, and switches refresh or stop and the error view
 * as pages start and finish, while ignoring history updates.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import zalvovan.session.Logger2

internal object ForumGlobal : Contents.Global() {

    private val TAG = ForumGlobal::class.java.name

    /**
     * The values match the types Forum.onLoadUrl switches on, and the "type" query parameter of a
     * show deep link is parsed against them.
     */
    internal const val TYPE_OFFICIAL = 1
    internal const val TYPE_GUILD = 2
    internal const val TYPE_INTRO = 3

    override val contentsCode: Int = 4

    override val contentsName: String = "forum"

    override val preferenceConfig: WebViewPreference.Config = WebViewPreference.Config(
        "ZalvovanS.ForumWebView",
        "ZalvovanS.ForumWebViewSkipCount"
    )

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        // A missing or non-numeric type becomes -9999, which falls into the else branch and
        // produces the invalid-type error dialog.
        val type = try {
            val typeString = showPathUri.getQueryParameter("type") ?: ""
            typeString.toInt()
        } catch (e: NumberFormatException) {
            -9999
        }

        when (type) {
            TYPE_OFFICIAL -> {
                return Forum.Official()
            }
            TYPE_GUILD -> {
                val guildId: String? = showPathUri.getQueryParameter("guildId")
                // A guild link needs a non-empty guildId; without one, an error dialog is shown
                // with isDeepLink set and control falls through to return null.
                if (guildId.isNullOrEmpty()) {
                    val result = resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID,
                        isDeepLink = true
                    )
                    Logger2.logWarning(TAG, result.message)
                    DialogUtil.showErrorDialog(activity, result.resultCode)
                } else {
                    return Forum.Guild(guildId)
                }
            }
            TYPE_INTRO -> {
                return Forum.Intro()
            }
            else -> {
                val result = resultFactory.create(
                    WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                    isDeepLink = true,
                    message = type.toString()
                )
                Logger2.logWarning(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
            }
        }

        // Reached only after one of the two error branches has already logged and shown a dialog;
        // a null return means no contents was made for the deep link.
        return null
    }

    override fun getWebViewController(
        activity: Activity,
        dialog: Dialog,
        contents: Contents,
        listener: OnWebViewEventListener,
        config: WebViewConfig.Value
    ): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {
            /**
             * Page start shows the progress bar and calls toggleRefreshStop(false); page finish
             * reverses both and shows the error view only when isErrorPage is true.
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                viewManager.setProgressBarVisible(true)
                viewManager.syncControllerBarBackForward()
                viewManager.toggleRefreshStop(false)
            }

            override fun onPageFinished(view: WebView?, url: String?, isErrorPage: Boolean) {
                viewManager.setProgressBarVisible(false)
                viewManager.syncControllerBarBackForward()
                viewManager.toggleRefreshStop(true)
                viewManager.setErrorViewVisible(isErrorPage)
            }

            /**
             * Left empty, so history updates do nothing in this controller.
             */
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                //Do nothing
            }
        }
    }

}
