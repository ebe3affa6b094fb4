/*
 * Stores one version string in a private SharedPreferences file, so it outlives the process.
 * getVersion reads it back and returns "1.0.0" until setVersion has stored a value; setVersion
 * overwrites any earlier value.
 */
package com.zalvovan.googlesignin;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleSignInDataManager {
    private final String preferencesName = "ZalvovanS.GoogleSignIn";
    private final String versionKey = "ZalvovanS.GoogleSignInVersion";

    private final SharedPreferences getPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final String getVersion(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String version = getPreferences(context).getString(this.versionKey, "1.0.0");
        // The default is given to getString and checked again for a null result, so callers never
        // get null.
        return version != null ? version : "1.0.0";
    }

    public final void setVersion(Context context, String version) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(version, "version");
        // apply() updates the in-memory preferences at once, so a following getVersion sees the
        // value, but it writes to disk asynchronously.
        getPreferences(context).edit().putString(this.versionKey, version).apply();
    }
}
