// Stand-in for Google Play services' com.google.android.gms.appset.AppSetIdClient
// (play-services-appset is not served here).
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
