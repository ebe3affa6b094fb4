/*
 * Sends JavaScript game-log events through CommonLog and caches CommonLog's common elements as a
 * map. The cache is refreshed each time CommonLog's event listener fires. No game log is sent
 * until the cache has been filled once. Sends and cache refreshes start in runnables posted to the
 * main handler.
 */
package io.albevex.wallet.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zalvovan.log.CommonLog;

import java.util.HashMap;
import java.util.Iterator;

import zalvovan.session.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class RCTLogModule extends RCTBaseModule {

    /**
     * null means not loaded yet; sendGameLog uses it only as a loaded flag and sends its own
     * converted data.
     */
    private HashMap<String, Object> defaultElement = null;

    public RCTLogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NMGLogModule";
    }

    @Override
    @ReactMethod
    public void initialize() {
        // Each CommonLog event starts a refresh with no one waiting on the result.
        CommonLog.setCommonLogEventListener(() -> {
            updateCommonElement(null);
        });
    }

    private void updateCommonElement(ResultCallback callback) {
        mainHandler.post(() -> CommonLog.getElements(value -> {
            boolean result = false;
            try {
                // The top-level keys of the parsed JSON object fill a fresh map, so keys missing
                // from the new value are dropped rather than kept.
                JSONObject elements = new JSONObject(value);
                defaultElement = new HashMap<>();
                Iterator<String> iterator = elements.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    defaultElement.put(key, elements.get(key));
                }
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Sits in finally so a waiting sender hears the outcome even when parsing fails.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }));
    }

    @ReactMethod
    public void sendGameLog(int category, int level, ReadableMap eventInfo) {
        mainHandler.post(() -> {
            // With no cache, it loads one and re-enters sendGameLog only on success; if loading
            // fails, this event is dropped.
            if (defaultElement == null) {
                updateCommonElement(value -> {
                    if (value) {
                        sendGameLog(category, level, eventInfo);
                    }
                });
            } else {
                // A null conversion becomes an empty map so the event is still sent.
                HashMap<String, Object> data = ReactConverters.toHashMap(eventInfo);
                if (data == null) {
                    data = new HashMap<>();
                }
                Logger2.logDebug("LogModule", "sendLog extra : " + data.toString());
                CommonLog.sendGameLog(category, level, "0", data);
            }
        });
    }

    private interface ResultCallback {
        void onResult(boolean result);
    }
}
