/*
 * Callback interface that receives a deep-link Uri through its single method.
 */
package zalvovan.session;

import android.net.Uri;

public interface DeepLinkListener {
    void onDeepLink(Uri uri);
}
