package app.kit;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

/**
 * A module that ReceiverRegistry holds: ActivityManager2 passes it the activity's lifecycle and
 * results, and DeepLinkRouter the deep links of its host.
 */
public interface Receiver {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void setLocation(int x, int y);

    void onDeepLink(Uri uri);
}
