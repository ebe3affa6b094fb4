package com.zalvovan.uiview

import android.app.Activity
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog

/**
 * Opens the dialog for contents whose URL is loaded. Contents shown invisibly (a promotion whose
 * first item is an image) are only created; their controller shows the dialog later.
 */
internal class ShowImmediatelyRunnable(
    private val contents: Contents,
    private val activity: Activity,
    private val resultCallback: OnWebViewEventListener,
    private val config: WebViewConfig.Value
) : Runnable {
    override fun run() {
        val dialog = WebViewDialog(activity, contents, resultCallback, config)
        if (contents.isShowInvisibly) {
            dialog.create()
        } else {
            dialog.show()
        }
    }
}
