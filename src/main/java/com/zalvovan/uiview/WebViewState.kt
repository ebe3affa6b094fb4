package com.zalvovan.uiview

/**
 * Events a shown web view reports to its OnWebViewEventListener.
 */
enum class WebViewState {
    OPENED,
    REWARDED,
    FAILED,
    CLOSED
}
