/*
 * Extends WebView so that it keeps whichever of its clients are the kit's NM clients, and reads
 * its error flag, full-screen state and custom-view hiding through them. It also relays relayed
 * activity results to the chrome client and then to the file uploader. Each client setter captures
 * its client by type, so a client of another type clears the kept reference and the derived flags
 * fall back to false. addFileUploader has to run before onActivityResult, or fileUploader stays
 * null and the upload step does nothing. onDestroy stops loading, detaches the view from its
 * parent and then destroys it.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvovan.uiview.FileUploader
import com.zalvovan.uiview.internal.util.WebViewBroadcast

/**
 * The kit's web view. It keeps its NM clients, so the error state, full-screen video and file
 * chooser results can be reached through it, and it hands page file uploads to its FileUploader.
 */
open class NMWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface OnScrollChangeListener {
        fun onScrollChange(view: NMWebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    private var onScrollChangeListener: OnScrollChangeListener? = null
    private var nmWebViewClient: NMWebViewClient? = null
    private var nmWebChromeClient: NMWebChromeClient? = null
    private var fileUploader: FileUploader? = null
    private var pageTitle: String? = null

    fun setOnScrollChangeListenerCompat(listener: OnScrollChangeListener?) {
        onScrollChangeListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangeListener?.onScrollChange(this, l, t, oldl, oldt)
    }

    override fun setWebViewClient(client: WebViewClient) {
        // The as? cast gives null for a client that is not an NM client instead of throwing, and
        // the platform still receives the client either way.
        nmWebViewClient = client as? NMWebViewClient
        super.setWebViewClient(client)
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        nmWebChromeClient = client as? NMWebChromeClient
        super.setWebChromeClient(client)
    }

    val verticalScrollOffset: Int
        get() = computeVerticalScrollOffset()

    val isScrollable: Boolean
        get() = computeVerticalScrollRange() > computeVerticalScrollExtent()

    val isError: Boolean
        get() = nmWebViewClient?.isError ?: false

    val isFullScreen: Boolean
        get() = nmWebChromeClient?.isFullScreen ?: false

    fun onHideCustomView() {
        nmWebChromeClient?.onHideCustomView()
    }

    fun setTitle(title: String?) {
        pageTitle = title
    }

    /**
     * The platform's title takes priority, and the one stored through setTitle is used only when
     * the platform returns null.
     */
    override fun getTitle(): String? = super.getTitle() ?: pageTitle

    /**
     * Pages upload files through the "FileUploader" interface; the picked file comes back with
     * REQUEST_CODE_FILE_UPLOADER.
     */
    fun addFileUploader(activity: Activity) {
        fileUploader = FileUploader(activity, this, REQUEST_CODE_FILE_UPLOADER).also {
            addJavascriptInterface(it, "FileUploader")
        }
    }

    /**
     * Takes the activity result that WebViewPlugin relays: requestCode, resultCode, the data URI
     * as a string and the intent's extras.
     */
    fun onActivityResult(extras: Bundle) {
        val requestCode = extras.getInt(WebViewBroadcast.getEXTRA_REQUEST_CODE())
        val resultCode = extras.getInt(WebViewBroadcast.getEXTRA_RESULT_CODE())
        val data = Intent()
        // A missing or empty data string leaves the intent without a URI, so the upload check
        // below cannot pass.
        extras.getString(WebViewBroadcast.getEXTRA_DATA())?.takeIf { it.isNotEmpty() }?.let { data.data = Uri.parse(it) }
        extras.getBundle(WebViewBroadcast.getEXTRA_EXTRAS())?.let { data.putExtras(it) }

        // The chrome client sees every relayed result first, whatever its request code.
        nmWebChromeClient?.onActivityResult(requestCode, resultCode, data)
        val uri = data.data
        // An upload starts only for the uploader's own request code with RESULT_OK and a picked
        // URI. A cancel or any other code leaves the uploader untouched.
        if (requestCode == REQUEST_CODE_FILE_UPLOADER && resultCode == Activity.RESULT_OK && uri != null) {
            fileUploader?.executeUpload(uri)
        }
    }

    fun onDestroy() {
        stopLoading()
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }

    companion object {
        const val REQUEST_CODE_FILE_UPLOADER = 40829
    }
}
