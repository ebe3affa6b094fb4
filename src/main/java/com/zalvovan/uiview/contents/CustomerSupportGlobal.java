/*
 * Registers the customer-support contents with Contents.Global under the name "customersupport"
 * and code 2. Deep-link show requests map five location codes, 12001 to 12005, to one
 * CustomerSupport page each. A fixed table pairs the same codes with short page names, which other
 * code reads through getLOCATION_NAMES.
 */
package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class CustomerSupportGlobal extends Contents.Global {

	public static final CustomerSupportGlobal INSTANCE = new CustomerSupportGlobal();

	public static final int LOCATION_HOME = 12001;
	public static final int LOCATION_FAQ = 12002;
	public static final int LOCATION_INQUIRY = 12003;
	public static final int LOCATION_GUIDE = 12004;
	public static final int LOCATION_INQUIRY_HISTORY = 12005;

	/**
	 * Maps each location to a name, for example 12003 to "consult" and 12005 to "myList".
	 * getLOCATION_NAMES returns this same map, so a change made through it is seen by every
	 * reader.
	 */
	private static final HashMap<Integer, String> LOCATION_NAMES = MapsKt.hashMapOf(new Pair<>(LOCATION_HOME, "home"), new Pair<>(LOCATION_FAQ, "faq"), new Pair<>(LOCATION_INQUIRY, "consult"), new Pair<>(LOCATION_GUIDE, "guide"), new Pair<>(LOCATION_INQUIRY_HISTORY, "myList"));
	private static final String TAG = CustomerSupportGlobal.class.getName();

	private static final String contentsName = "customersupport";
	private static final int contentsCode = 2;

	private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.CustomerSupport", null);

	private CustomerSupportGlobal() {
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
        // Each case builds a new page object. A code outside the five, such as 12006, falls to
        // default, goes to onInvalidLocation and leaves contents null.
        switch(location) {
            case LOCATION_HOME:
                contents = new CustomerSupport.Home();
                break;
            case LOCATION_FAQ:
                contents = new CustomerSupport.Faq();
                break;
            case LOCATION_INQUIRY:
                contents = new CustomerSupport.Inquiry();
                break;
            case LOCATION_GUIDE:
                contents = new CustomerSupport.Guide();
                break;
            case LOCATION_INQUIRY_HISTORY:
                contents = new CustomerSupport.InquiryHistory();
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

    /**
     * Returns the shared map itself, not a copy.
     */
    public final HashMap<Integer, String> getLOCATION_NAMES() {
        return LOCATION_NAMES;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }
}
