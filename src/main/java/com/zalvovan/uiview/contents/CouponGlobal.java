/*
 * Registers the coupon contents with Contents.Global under the name "coupon", code 8, and a
 * preference config whose second key is null. A deep-link show succeeds only for location 21001.
 */
package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

public final class CouponGlobal extends Contents.Global {

	public static final CouponGlobal INSTANCE = new CouponGlobal();

	/**
	 * Private, so only this class refers to the coupon location by name.
	 */
	private static final int LOCATION_COUPON = 21001;

	private static final String TAG = CouponGlobal.class.getName();

	private static final String contentsName = "coupon";
	private static final int contentsCode = 8;

	private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.Coupon", null);

	private CouponGlobal() {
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
        // Any other location, for example 21002, is passed to onInvalidLocation and null is
        // returned; 21001 builds a fresh Coupon on every call.
        if (location != LOCATION_COUPON) {
            this.onInvalidLocation(activity, location);
        } else {
            contents = new Coupon();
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
}
