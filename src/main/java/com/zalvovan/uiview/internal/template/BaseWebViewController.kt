/*
 * Declares what web view clients and contents can read from the controller of one shown web view
 * (its activity, contents, names, tracking id and user data) and the calls they can make on it for
 * full-screen views, closing and page-load progress.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

/**
 * What the web view clients and contents see of the controller of one shown web view.
 */
interface BaseWebViewController {
    val activity: Activity
    val contents: Contents
    val contentsName: String
    val callbackKitName: String
    val trackingId: String
    /**
     * Nullable, so every reader has to handle a controller that carries no user data.
     */
    val userData: HashMap<String, String>?

    fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?)
    /**
     * A caller that passes no argument closes with RESULT_OK; implementations cannot change this
     * default.
     */
    fun close(result: WebViewResult? = WebViewResult.RESULT_OK)
    fun doNotShowToday()
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)
    fun onProgressChanged(view: WebView?, newProgress: Int)
    fun onReceivedTitle(view: WebView?, title: String?)
}
