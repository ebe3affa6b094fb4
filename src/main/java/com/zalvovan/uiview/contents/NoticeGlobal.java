/*
 * Registers the notice contents with Contents.Global under the name "notice", code 1, and a
 * preference config that also carries a skip-count key. Deep-link show requests choose between an
 * intro notice and an in-game notice. The class overrides getWaitForGMC2Loaded to return true.
 */
package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

public final class NoticeGlobal extends Contents.Global {

	public static final NoticeGlobal INSTANCE = new NoticeGlobal();

	public static final int LOCATION_INTRO = 10001;
	public static final int LOCATION_INGAME = 10002;

	private static final String TAG = NoticeGlobal.class.getName();

	private static final String contentsName = "notice";
	private static final int contentsCode = 1;

	/**
	 * Unlike the coupon, guide and support configs, the second argument here is a key string
	 * instead of null.
	 */
	private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.Notice", "ZalvovanS.NoticeSkipCount");

	/**
	 * Constant true, returned by getWaitForGMC2Loaded below.
	 */
	private static final boolean waitForGMC2Loaded = true;

	private NoticeGlobal() {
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
        // 10001 gives Notice.Intro and 10002 gives Notice.InGame; anything else, for example
        // 10003, is reported through onInvalidLocation and returns null.
        switch(location) {
            case LOCATION_INTRO:
                contents = new Notice.Intro();
                break;
            case LOCATION_INGAME:
                contents = new Notice.InGame();
                break;
            default:
                this.onInvalidLocation(activity, location);
                break;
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
}
