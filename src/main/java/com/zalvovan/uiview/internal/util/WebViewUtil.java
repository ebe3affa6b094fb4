/*
 * Stateless helpers for the web view layer, reached through the INSTANCE singleton. They read a
 * dimension in pixels, build a context whose resources follow the JVM default locale, share text
 * through the system chooser, and block on a callback-style operation until it delivers a value or
 * times out. Apart from the singleton and the log tag, the class holds no fields, so calls do not
 * depend on one another.
 */
package com.zalvovan.uiview.internal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zalvovan.session.Logger2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

public final class WebViewUtil {
    public static final WebViewUtil INSTANCE;
    private static final String TAG;

    static {
        INSTANCE = new WebViewUtil();
        TAG = WebViewUtil.class.getName();
    }

    private WebViewUtil() {
    }

    /**
     * Returns 0 when the context has no Resources or the id is not found. The NotFoundException is
     * printed and not rethrown, so callers cannot tell a missing dimension from one that is really
     * 0.
     */
    public final int getDimensionPx(@NotNull Context context, int id) {
        int dimension = 0;
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            Resources resources = context.getResources();
            if (resources != null)
                dimension = resources.getDimensionPixelSize(id);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return dimension;
    }

    /**
     * Tries three paths in turn. If there is no default locale, or no configuration, it returns
     * the base context unchanged. Otherwise it compares the string form of the default locale with
     * the first configured locale. For example, a default of "de_DE" against "en_US" differs, so
     * the configuration is rewritten to de_DE and pushed into the base context's resources.
     */
    @SuppressLint("ObsoleteSdkInt")
    @NotNull
    public final Context getLocaleContext(@NotNull Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Locale defLocale = Locale.getDefault();
        if (defLocale == null) {
            Logger2.logWarning(TAG, "Locale.getDefault() is null");
            Context baseContext = activity.getBaseContext();
            Intrinsics.checkNotNullExpressionValue(baseContext, "activity.baseContext");
            return baseContext;
        } else {
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "activity.applicationContext");
            Resources res = applicationContext.getResources();
            Configuration resConfig = res != null ? res.getConfiguration() : null;
            if (resConfig == null) {
                Logger2.logWarning(TAG, "android.contents.res.Configuration is null");
                Context baseContext = activity.getBaseContext();
                Intrinsics.checkNotNullExpressionValue(baseContext, "activity.baseContext");
                return baseContext;
            } else {
                Locale resLocale = null;
                // From API 24 the configuration holds a list of locales and only the first is
                // used. An empty list leaves resLocale null, which becomes "" below and so differs
                // from any default locale that has a non-empty string form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList locales = resConfig.getLocales();
                    Intrinsics.checkNotNullExpressionValue(locales, "resConfig.locales");
                    if (locales.size() > 0) {
                        resLocale = locales.get(0);
                    }
                } else {
                    resLocale = resConfig.locale;
                }
                String resLocaleText = resLocale != null ? resLocale.toString() : null;
                if (resLocaleText == null) {
                    resLocaleText = "";
                }

                Intrinsics.checkNotNullExpressionValue(resLocaleText, "resLocale?.toString() ?: \"\"");

                Logger2.logDebug(TAG, "Locale.getDefault(): " + defLocale + ", Configuration.locale: " + resLocaleText);
                // Bring the base context's resources in line with the default locale.
                if (!(Intrinsics.areEqual(defLocale.toString(), resLocaleText))) {
                    Logger2.logDebug(TAG, "Set Default Locale.");
                    // The locale is set through the same API level split used when reading it, so
                    // the comparison and the update look at the same field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        resConfig.setLocales(new LocaleList(new Locale[]{defLocale}));
                    else
                        resConfig.locale = defLocale;

                    Context baseContext = activity.getBaseContext();
                    Intrinsics.checkNotNullExpressionValue(baseContext, "activity.baseContext");
                    Resources baseResources = baseContext.getResources();
                    Resources activityResources = activity.getResources();
                    Intrinsics.checkNotNullExpressionValue(activityResources, "activity.resources");
                    // The base context's Resources are updated with the activity's display
                    // metrics. Lookups through the base context therefore see the new locale even
                    // on API levels where no configuration context is created below.
                    baseResources.updateConfiguration(resConfig, activityResources.getDisplayMetrics());
                }

                Context result = activity.getBaseContext();
                // A configuration context is created only from API 25 up. On API 24 and lower the
                // base context itself is returned, and it depends on the updateConfiguration call
                // above having already applied the locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Context context = result.createConfigurationContext(resConfig);
                    Intrinsics.checkNotNullExpressionValue(context, "activity.baseContext.cre\u2026urationContext(resConfig)");
                    return context;
                }
                Intrinsics.checkNotNullExpressionValue(result, "activity.baseContext");
                return result;
            }
        }
    }

    public final void share(@NotNull Context context, @NotNull String text) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");

            // A null title leaves the chooser's default. A context that is not an Activity has no
            // task to start in, so NEW_TASK is added. If no app can take the share, the exception
            // is only printed.
            Intent chooser = Intent.createChooser(intent, null);
            if(!(context instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument form, with a 15-second timeout.
     */
    @Nullable
    public final <T> T toSync(@NotNull Function1<? super Continuation<T>, Unit> asyncMethod) {
        Intrinsics.checkNotNullParameter(asyncMethod, "asyncMethod");
        return toSync(asyncMethod, 15L);
    }

    @Nullable
    public final <T> T toSync(@NotNull Function1<? super Continuation<T>, Unit> asyncMethod, long timeoutSeconds) {
        Intrinsics.checkNotNullParameter(asyncMethod, "asyncMethod");
        // The queue and the latch are both handed to the Continuation given to asyncMethod. After
        // the wait this method only reads the queue, so the value has to be placed there through
        // that Continuation.
        ArrayDeque queue = new ArrayDeque();

        final CountDownLatch latch = new CountDownLatch(1);

        asyncMethod.invoke(new Continuation<T>(queue, latch));

        try {
            // await returns at once if the latch is already at zero; otherwise it blocks for up to
            // timeoutSeconds. Its boolean result is ignored, so after a timeout the queue is still
            // peeked.
            latch.await(timeoutSeconds, TimeUnit.SECONDS);

            // peek reads the head without removing it. It returns null when nothing was queued,
            // and ArrayDeque cannot hold a null element, so null here means no value arrived in
            // time.
            return (T) queue.peek();
        } catch (InterruptedException e) {
            // An interrupted wait also gives null, the same as a timeout.
            return null;
        }
    }
}
