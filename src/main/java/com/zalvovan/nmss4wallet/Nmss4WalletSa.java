/*
 * Bridges Java to a native library that is loaded when the class initializes. Init gathers the
 * device model, SDK level, external files path and locale country, then hands them to NativeInit
 * along with the shared instance, a fixed mode value and the license string. Close and SetUserId
 * forward to their native counterparts. DetectCallBack relays a code to the callback registered in
 * Init.
 */
package com.zalvovan.nmss4wallet;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.util.Locale;

public class Nmss4WalletSa {

    static{ System.loadLibrary("nmss4wallet");  }
    public static Nmss4WalletSa getInstObj() {
        return instance;
    }
    public abstract static class DetectCallBack { public abstract void onDetectNotify(final int code, final String desc); };

    public DetectCallBack detectCallBack = null;
    public Nmss4WalletSa(){
        detectCallBack = null;
    }

    public void Init( Activity p , DetectCallBack cb, String appLicense) {
        this.detectCallBack = cb;

        File f = p.getBaseContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so null is passed
        // on instead of dereferencing it.
        String ExtendStorage = (f !=null) ? f.getAbsolutePath() : null;

        String country = Locale.getDefault().getCountry();

        int os_version = android.os.Build.VERSION.SDK_INT;
        // Passes the static instance rather than this, so a second object still hands the native
        // side the shared singleton.
        NativeInit(p, instance, p.getBaseContext().getAssets(), android.os.Build.MODEL, os_version, ExtendStorage, country, 3, appLicense);
    }


    public void Close(){ NativeClose(); }

    public void SetUserId(String userId) { NativeSetUserId(userId); }

    private native void NativeInit(final Activity p, final Nmss4WalletSa inst, final AssetManager am, final String deviceModel, final int sdkVersion, final String extendStorage, final String country, final int mode, final String appLicense);
    private native void NativeClose();
    private native void NativeSetUserId(final String userId);

    public void DetectCallBack(final int code, final String desc) {
        // Does nothing until Init has stored a callback.
        if(this.detectCallBack != null) this.detectCallBack.onDetectNotify(code, "");
    }

    // getInstObj
    public static Nmss4WalletSa instance = new Nmss4WalletSa();
}
