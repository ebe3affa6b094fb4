/*
 * Registers the common web view contents and builds a CommonWebView from a show deep link, taking
 * the page address from its url query parameter.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import zalvovan.session.Logger2

object CommonWebViewGlobal : Contents.Global() {
    override val contentsName = "commonwebview"
    override val contentsCode = 0
    override val preferenceConfig = WebViewPreference.Config("ZalvovanS.CommonWebView")
    override val disableSetConfig = true

    override fun getContentsForShowDeepLink(activity: Activity, showPathUri: Uri): Contents? {
        val url = showPathUri.getQueryParameter("url")
        // A missing or empty parameter gives no contents. The result created with code 2 is logged
        // as a warning, its result code is shown in an error dialog, and the caller receives null.
        if (url.isNullOrEmpty()) {
            val result = resultFactory.create(2, fromDeepLink = true)
            Logger2.logWarning(TAG, result.message)
            DialogUtil.showErrorDialog(activity, result.resultCode)
            return null
        }
        return CommonWebView(url)
    }

    private val TAG = CommonWebViewGlobal::class.java.name
}
