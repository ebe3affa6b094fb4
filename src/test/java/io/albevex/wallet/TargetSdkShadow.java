package io.albevex.wallet;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager lacks getTargetSdkVersion (API 31), which the push layer asks
 * before it requests the notification permission: answered here from the app's manifest.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class TargetSdkShadow extends ShadowApplicationPackageManager {
    @Implementation(minSdk = 31)
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion;
    }
}
