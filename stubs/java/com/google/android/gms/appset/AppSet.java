// Stand-in for Google Play services' com.google.android.gms.appset.AppSet (play-services-appset is not
// served here). The app set id is a random UUID made on first use and kept (preferences
// "com.google.android.gms.appset", key app_set_id); with no other app of the same developer here, its
// scope is the app.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        final Context appContext = context.getApplicationContext();
        return () -> {
            SharedPreferences prefs = appContext.getSharedPreferences("com.google.android.gms.appset", Context.MODE_PRIVATE);
            synchronized (AppSet.class) {
                String id = prefs.getString("app_set_id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("app_set_id", id).commit();
                }
                return Tasks.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
            }
        };
    }
}
