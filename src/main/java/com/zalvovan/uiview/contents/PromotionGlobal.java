/*
 * Registers the promotion contents with Contents.Global under the name "promotion" and code 9, and
 * adds promotion-specific handling on top of the shared flow. Deep-link show requests accept a
 * whole range of locations, and each becomes a Promotion for that location, whose web view is
 * driven by a PromotionController. Session initialization also migrates stored promotion history.
 * A purchase-result deep link is turned into a broadcast instead of a page.
 */
package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.internal.promotion.PromotionController;
import com.zalvovan.uiview.contents.internal.promotion.PromotionHistoryManager;
import com.zalvovan.uiview.internal.WebViewController;
import com.zalvovan.uiview.internal.util.WebViewBroadcast;
import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

import zalvovan.session.Logger2;

public final class PromotionGlobal extends Contents.Global {

	public static final PromotionGlobal INSTANCE = new PromotionGlobal();

	/**
	 * These named locations lie inside the accepted range 1 to 1000, and LOCATION_MONITORING (801)
	 * lies in it too.
	 */
	public static final int LOCATION_MAIN = 1;
	public static final int LOCATION_EVENT = 2;
	public static final int LOCATION_ETC = 3;

	public static final int LOCATION_MONITORING = 801;

	private static final String TAG = PromotionGlobal.class.getName();

	private static final String contentsName = "promotion";
	private static final int contentsCode = 9;

	private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("Promotion", "ZalvovanS.PromotionSkipCount");

	/**
	 * Constant true, returned by getWaitForGMC2Loaded below, as in the notice contents.
	 */
	private static final boolean waitForGMC2Loaded = true;

	private PromotionGlobal() {
		super();
	}

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected int getContentsCode() {
        return contentsCode;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected Contents getContentsForShowDeepLink(Activity activity, Uri uri) {
        Contents contents = null;
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(uri, "showPathUri");
        int location = this.getLocation(uri);
        // Bounds are inclusive: 1 and 1000 each give a Promotion carrying that location, while 0
        // or 1001 go to onInvalidLocation and return null.
        if (location >= LOCATION_MAIN && location <= 1000) {
            contents = new Promotion(location);
        } else {
            this.onInvalidLocation(activity, location);
        }
        return contents;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    public String getContentsName() {
        return contentsName;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected boolean getWaitForGMC2Loaded() {
        return waitForGMC2Loaded;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected WebViewController getWebViewController(Activity activity, Dialog dialog, Contents contents, OnWebViewEventListener listener, WebViewConfig.Value config) {
        WebViewController controller;
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(contents, "contents");
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(config, "config");
        // The cast succeeds for contents built by getContentsForShowDeepLink above. For any other
        // Contents type, the ClassCastException is printed and a plain WebViewController is built
        // instead, so showing still goes ahead.
        try {
            controller = new PromotionController(activity, dialog, (Promotion) contents, listener, config);
        } catch (ClassCastException e) {
            e.printStackTrace();
            controller = new WebViewController(activity, dialog, contents, listener, config);
        }
        return controller;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    public void onInitializedSession() {
        // Base handling runs first, then the history migration.
        super.onInitializedSession();
        PromotionHistoryManager.INSTANCE.migrateHistory();
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected boolean onOtherDeepLink(Activity activity, Uri uri) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Only the exact path "/purchaseResult" is handled here; any other path, including one
        // with a trailing slash, goes to the base implementation.
        if (!Intrinsics.areEqual(uri.getPath(), "/purchaseResult")) {
            return super.onOtherDeepLink(activity, uri);
        }
        // Each parameter is null when missing from the query, and it is logged and stored as null.
        String resultCode = uri.getQueryParameter("resultCode");
        String resultMessage = uri.getQueryParameter("resultMessage");
        String productCode = uri.getQueryParameter("productCode");
        Logger2.logDebug(TAG, "/purchaseResult resultCode: " + resultCode + ", resultMessage: " + resultMessage + ", productCode: " + productCode);
        Bundle extras = new Bundle();
        extras.putString("resultCode", resultCode);
        extras.putString("resultMessage", resultMessage);
        extras.putString("productCode", productCode);
        // Uses WebViewBroadcast.send with the explicit name "purchaseResult" instead of
        // sendWithMethodName, then returns true to mark the link as handled.
        WebViewBroadcast.send(activity.getApplicationContext(), "purchaseResult", extras);
        return true;
    }
}
