/*
 * Reads the device's Android ID using the context held by ActivityManager2, and logs both the call
 * and its result.
 */
package zalvovan.session;

import android.content.Context;

import app.adid.SdkUtils;
import app.auth.ActivityManager2;

public class DeviceUtil {

    private static final String logTag = "k3.t";

    public static String getDeviceKey() {
        Logger2.logCalled("String Util.getNMDeviceKey()", null);

        Context context = ActivityManager2.getInstance().getContext();
        // With no context, it logs the likely cause (createSession not called) and returns null
        // instead of failing, so callers must handle a null key.
        if (context == null) {
            Logger2.logError(logTag, "context is null");
            Logger2.logWarning(logTag, "Maybe Session.createSession(Activity activity) not called");
            Logger2.logReturn("String Util.getNMDeviceKey()", null);
            return null;
        }

        String ret = SdkUtils.getAndroidId(context);
        String callback = "NMDeviceKey : " + ret;
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String Util.getNMDeviceKey()", callback);

        return ret;
    }
}
