/*
 * A zero-argument Kotlin function object that the lazy field in PromotionHistoryManager calls
 * once. It creates the PromotionPreference store from the application context held by
 * ActivityManager2.
 */
package com.zalvovan.uiview.contents.internal.promotion;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.auth.ActivityManager2;

final class PromotionPreferenceProvider extends Lambda<PromotionPreference> implements Function0<PromotionPreference> {
    public static final PromotionPreferenceProvider INSTANCE = new PromotionPreferenceProvider();

    PromotionPreferenceProvider() {
        // Declares an arity of 0, matching Function0.
        super(0);
    }

    @Override
    public final PromotionPreference invoke() {
        PromotionPreference.Companion companion = PromotionPreference.Companion;
        ActivityManager2 activityManager = ActivityManager2.getInstance();
        // These checks throw NullPointerException when ActivityManager2 or its application context
        // is still null on first use, and no store is created.
        Intrinsics.checkNotNullExpressionValue(activityManager, "ActivityManager.getInstance()");
        Context context = activityManager.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "ActivityManager.getInstance().applicationContext");
        return companion.with(context);
    }

}
