/*
 * Stores promotion state for each player as JSON strings in a WebViewPreference built from the
 * preference config in PromotionGlobal. Each key is a fixed prefix, an underscore and the pid, for
 * example "Promotion_end_date_p1". Readers parse the stored string and fall back to an empty
 * JSONObject when the value is missing or not valid JSON. Writers replace the whole stored object
 * with its toString form. Open history is written only under the third key; the first two history
 * keys can only be read or removed. A SKU list is read from a separate SharedPreferences file.
 */
package com.zalvovan.uiview.contents.internal.promotion;

import android.content.Context;

import com.zalvovan.uiview.contents.PromotionGlobal;
import com.zalvovan.uiview.internal.util.WebViewPreference;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionPreference  {
    /**
     * with builds a new PromotionPreference on every call; nothing is cached between calls.
     */
    public static final class Companion {
        private Companion() {
        }

        public PromotionPreference with(Context context) {
            return new PromotionPreference(context);
        }
    }
    public static final Companion Companion = new Companion();
    public static final String KEY_OPEN_HISTORY2 = "Promotion_open_history2";
    private static final String KEY_OPEN_HISTORY1 = "Promotion_open_history";
    private static final String KEY_OPEN_HISTORY3 = "Promotion_open_history3";
    private static final String KEY_END_DATE = "Promotion_end_date";
    private final Context context;
    private final com.zalvovan.uiview.internal.util.WebViewPreference preference;
    private static final String TAG = PromotionPreference.class.getName();

    private PromotionPreference(Context context) {
        this.context = context;
        // The underlying store is built once per instance, using whatever config PromotionGlobal
        // holds when the constructor runs.
        this.preference = WebViewPreference.Companion.with(context, PromotionGlobal.INSTANCE.getPreferenceConfigInternal());
    }


    public static final PromotionPreference with(Context context) {
        return Companion.with(context);
    }

    public final com.zalvovan.uiview.internal.util.WebViewPreference getPreference() {
        return preference;
    }

    public final JSONObject getEndDate(String pid) {
        JSONObject endDate;
        try {
            // A missing key yields the default "", which new JSONObject rejects with a
            // JSONException, so the caller gets an empty object instead of an error.
            endDate = new JSONObject(preference.get(KEY_END_DATE + '_' + pid, ""));
        } catch (JSONException e) {
            endDate = new JSONObject();
        }
        return endDate;
    }

    /**
     * Overwrites the stored end-date object for this pid as a whole; webViewHistory must be
     * non-null because toString is called on it.
     */
    public final void setEndDate(String pid, JSONObject webViewHistory) {
        preference.put(KEY_END_DATE + '_' + pid, webViewHistory.toString());
    }

    public final JSONObject getHistory(String pid) {
        JSONObject history;
        try {
            // Open history is read from KEY_OPEN_HISTORY3, the only history key that setHistory
            // writes.
            history = new JSONObject(preference.get(KEY_OPEN_HISTORY3 + '_' + pid, ""));
        } catch (JSONException e) {
            history = new JSONObject();
        }
        return history;
    }

    public final void setHistory(String pid, JSONObject webViewHistory) {
        preference.put(KEY_OPEN_HISTORY3 + '_' + pid, webViewHistory.toString());
    }

    /**
     * Reads from the application context's private "ZalvovanS.IAP" file, not from the
     * WebViewPreference store, and returns null when no SKU list is saved.
     */
    public final String getSkuList() {
        return context.getApplicationContext()
                .getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE)
                .getString("NM_IAP_SKU_LIST", null);
    }

    public final JSONObject getOldHistory2(String pid) {
        JSONObject oldHistory2;
        try {
            oldHistory2 = new JSONObject(preference.get(KEY_OPEN_HISTORY2 + '_' + pid, ""));
        } catch (JSONException e) {
            oldHistory2 = new JSONObject();
        }
        return oldHistory2;
    }

    public final JSONObject getOldHistory1(String pid) {
        JSONObject oldHistory1;
        try {
            oldHistory1 = new JSONObject(preference.get(KEY_OPEN_HISTORY1 + '_' + pid, ""));
        } catch (JSONException e) {
            oldHistory1 = new JSONObject();
        }
        return oldHistory1;
    }

    /**
     * Removes only the first two history keys for this pid; the current history and the end date
     * stay.
     */
    public final void removeOldHistory(String pid) {
        preference.remove(KEY_OPEN_HISTORY1 + '_' + pid);
        preference.remove(KEY_OPEN_HISTORY2 + '_' + pid);
    }

    public final boolean isNotShowToday(String key) {
        return preference.isNotShowToday(key);
    }
}
