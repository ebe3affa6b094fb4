/*
 * Routes incoming view intents to listeners chosen by the URI host. Callers register a
 * DeepLinkListener under a host string through registerHandler, then pass each new Intent to
 * onNewIntent on the shared singleton. The handler map is the only state, and it lives as long as
 * the instance.
 */
package app.auth;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import zalvovan.session.DeepLinkListener;
import zalvovan.session.Logger2;

/**
 * 딥링크를 처리하기 위한 유틸 클래스
 *
 */
public class DeepLinkRouter {
    private static final String TAG = "o3.g";

    private DeepLinkRouter() {}

    private static class InstanceHolder {
        static final DeepLinkRouter INSTANCE = new DeepLinkRouter();
    }

    public static DeepLinkRouter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ------------------------------------------------------------------------------
    // region Deep Link

    Map<String, DeepLinkListener> handlers = new HashMap<>();
    /**
     * The map keeps one listener per key, so registering the same id again replaces the earlier
     * listener.
     */
    void registerHandler(String handlerId, DeepLinkListener deepLinkHandler) {
        handlers.put(handlerId, deepLinkHandler);
    }

    void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String data = intent.getDataString();
        Logger2.logInfo(TAG, "onNewIntent: " + data);

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            try {
                Uri uri = Uri.parse(data);
                String uriHost = uri.getHost();
                Logger2.logInfo(TAG, "uri host: " + uriHost);
                DeepLinkListener handler = handlers.get(uriHost);
                if (handler != null) {
                    handler.onDeepLink(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // endregion
    // ------------------------------------------------------------------------------
}
