package app.device;

import android.content.Context;

import app.constants.PlatformDetails;
import zalvovan.auth.AuthStore;

/**
 * Device values that the auth requests carry.
 */
public class DeviceInfo {
    private DeviceInfo() {}

    /**
     * The device key the auth server knows this device by (AuthStore).
     */
    public static String getDeviceKey(Context context) {
        if (context == null) {
            return null;
        }
        return AuthStore.INSTANCE.getDeviceKey(context);
    }

    /**
     * The country the platform located this device in, sent as the access token's countryCode.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return null;
        }
        return PlatformDetails.INSTANCE.getCountryCode(context);
    }
}
