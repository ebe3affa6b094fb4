package common;

/**
 * Called by the legacy WebViewPlugin.show once it has handled the request.
 */
public interface ShowCallback {
    void onShow();
}
