package app.constants;

import android.content.Context;
import android.content.SharedPreferences;

import f5.Function4;

import g5.Intrinsics;

import java.util.Vector;

import u4.Unit;

public final class PrefsStore {
    public static final PrefsStore instance = new PrefsStore();
    /**
     * Vector is synchronized, so listeners can be added from several threads.
     */
    private static final Vector<Function4<Context, String, String, String, Unit>> listeners = new Vector<>();

    private PrefsStore() {
    }

    private final SharedPreferences getPrefs(Context context, String str) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(str, 0);
        Intrinsics.e(sharedPreferences, "context.getSharedPrefere…me, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final void addListener(Function4<? super Context, ? super String, ? super String, ? super String, Unit> function4) {
        Intrinsics.f(function4, "listener");
        listeners.add(function4);
    }

    public final String getSetting(Context context, String str) {
        Intrinsics.f(context, "context");
        Intrinsics.f(str, "key");
        try {
            // Returns null when the key is absent from the ZalvovanS.Game preferences file.
            return getPrefs(context, "ZalvovanS.Game").getString(str, null);
        } catch (ClassCastException unused) {
            return null;
        }
    }
}
