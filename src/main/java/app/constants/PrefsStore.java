/*
 * Holds a single shared instance that reads string settings from one fixed app-private
 * SharedPreferences file. It also keeps a process-wide list of four-argument listeners. getSetting
 * returns null both for a missing key and for a value of another type.
 */
package app.constants;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

import java.util.Vector;

public final class PrefsStore {
    public static final PrefsStore instance = new PrefsStore();
    /**
     * Static and shared across the process. Vector makes each add synchronized when listeners are
     * registered from several threads.
     */
    private static final Vector<Function4<? super Context, ? super String, ? super String, ? super String, Unit>> listeners = new Vector<>();

    private PrefsStore() {
    }

    private final SharedPreferences getPrefs(Context context, String name) {
        // MODE_PRIVATE limits the file to this app. Each call looks the file up by name, so every
        // lookup sees the same stored data.
        SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere…me, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final void addListener(Function4<? super Context, ? super String, ? super String, ? super String, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Duplicates are not filtered, so registering the same listener twice stores it twice.
        listeners.add(listener);
    }

    public final String getSetting(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            // Returns null when the key is absent from the ZalvovanS.Game preferences file.
            return getPrefs(context, "ZalvovanS.Game").getString(key, null);
        } catch (ClassCastException unused) {
            // getString throws ClassCastException when the key holds a non-string value. That case
            // is reported as null, the same as a missing key.
            return null;
        }
    }
}
