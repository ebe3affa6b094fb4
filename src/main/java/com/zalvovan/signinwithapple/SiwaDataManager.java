/*
 * Stores the Sign in with Apple state. The auth code and SDK version go to a private
 * SharedPreferences file, while the channel token and connected channel id go to ChannelIdProvider
 * under the "SignInWithApple" name. with() hands out a shared instance. The preferences handle is
 * a static field that the first constructor given a context sets, so all instances read and write
 * the same store. Setters given an empty string remove the key instead of storing it.
 */
package com.zalvovan.signinwithapple;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.ChannelIdProvider;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SiwaDataManager {
    /**
     * Set only by with() when it receives a non-null context.
     */
    private static SiwaDataManager instance = null;
    /**
     * Null until some instance is built with a non-null context; until then put and remove do
     * nothing and get returns its default.
     */
    private static SharedPreferences preferences = null;
    private final Context context;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * A null context yields a fresh, uncached instance with a null context, so a later call
         * with a real context still creates and caches the shared one. Once an instance is cached,
         * any context passed later is ignored.
         */
        public final SiwaDataManager with(Context context) {
            if (SiwaDataManager.instance == null) {
                if (context == null) {
                    return new SiwaDataManager(context, null);
                }
                SiwaDataManager.instance = new SiwaDataManager(context, null);
            }
            SiwaDataManager manager = SiwaDataManager.instance;
            Intrinsics.checkNotNull(manager);
            return manager;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The companion's with, as Kotlin callers name it on the class.
     */
    public static SiwaDataManager with(Context context) {
        return Companion.with(context);
    }

    private SiwaDataManager(Context context) {
        this.context = context;
        // Only the first non-null context opens the file; later instances reuse the same handle.
        if (preferences == null && this.context != null) {
            preferences = this.context.getSharedPreferences("ZalvovanS.SignInWithApple", Context.MODE_PRIVATE);
        }
    }

    public SiwaDataManager(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public final void put(String key, String value) {
        Intrinsics.checkNotNull(key, "key");
        Intrinsics.checkNotNull(value, "value");
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                SharedPreferences.Editor updatedEditor = editor.putString(key, value);
                if (updatedEditor != null) {
                    // apply updates the in-memory values at once and writes to disk in the
                    // background, so a get right after this sees the new value.
                    updatedEditor.apply();
                }
            }
        }
    }

    public final String get(String key, String defValue) {
        Intrinsics.checkNotNull(key, "key");
        Intrinsics.checkNotNull(defValue, "defValue");
        Object storedValue = null;
        SharedPreferences sharedPreferences = preferences;
        Map allValues;
        // Reading through getAll and String.valueOf returns any stored type as text, where
        // getString would throw for a non-string value.
        if (!(sharedPreferences == null || (allValues = sharedPreferences.getAll()) == null)) {
            storedValue = allValues.get(key);
        }
        if (storedValue != null) {
            defValue = String.valueOf(storedValue);
        }
        return defValue;
    }

    public final void remove(String key) {
        Intrinsics.checkNotNull(key, "key");
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                SharedPreferences.Editor updatedEditor = editor.remove(key);
                if (updatedEditor != null) {
                    updatedEditor.apply();
                }
            }
        }
    }

    public final void setAuthCode(String value) {
        Intrinsics.checkNotNull(value, "value");
        // Clearing removes the key, so getAuthCode afterwards falls back to "".
        if (value.length() == 0) {
            remove("ZalvovanS.SignInWithAppleAuthCode");
        } else {
            put("ZalvovanS.SignInWithAppleAuthCode", value);
        }
    }

    public final String getAuthCode() {
        return get("ZalvovanS.SignInWithAppleAuthCode", "");
    }

    public final void setChannelToken(String value) {
        Intrinsics.checkNotNull(value, "value");
        ChannelIdProvider.setChannelToken(this.context, "SignInWithApple", value);
    }

    public final String getChannelToken() {
        String value = ChannelIdProvider.getChannelToken(this.context, "SignInWithApple");
        // A missing token from the provider is reported as "" rather than null.
        if (value == null) {
            return "";
        }
        return value;
    }

    public final void setSdkVersion(String value) {
        Intrinsics.checkNotNull(value, "value");
        // Example: setSdkVersion("") removes the key, and getSdkVersion() then returns the default
        // "1.0.0".
        if (value.length() == 0) {
            remove("ZalvovanS.SignInWithAppleVersion");
        } else {
            put("ZalvovanS.SignInWithAppleVersion", value);
        }
    }

    public final String getSdkVersion() {
        return get("ZalvovanS.SignInWithAppleVersion", "1.0.0");
    }

    public final void setConnectedChannelID(String value) {
        Intrinsics.checkNotNull(value, "value");
        ChannelIdProvider.setChannelId(this.context, "SignInWithApple", value);
    }

    public final String getConnectedChannelID() {
        String connectedValue = ChannelIdProvider.getChannelId(this.context, "SignInWithApple");
        // Like the token getter, a missing channel id becomes "".
        if (connectedValue == null) {
            return "";
        }
        return connectedValue;
    }
}
