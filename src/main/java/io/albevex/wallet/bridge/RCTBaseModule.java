package io.albevex.wallet.bridge;

import android.content.Context;
import android.os.Handler;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Base for bridge modules. Subclasses post work that must run on the UI thread to mainHandler.
 */
public abstract class RCTBaseModule extends ReactContextBaseJavaModule {
    public static final String ALBEVEX_DOMAIN = "ALBEVEX_DOMAIN";

    protected final Context context;
    protected final Handler mainHandler;

    public RCTBaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        mainHandler = new Handler(reactContext.getMainLooper());
    }

}
