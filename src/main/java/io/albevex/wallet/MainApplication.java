package io.albevex.wallet;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import io.albevex.wallet.bridge.BridgePackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the JS bundle is never loaded from a dev server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Autolinked packages plus this app's own bridge modules.
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();

      packages.add(new BridgePackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected String getJSBundleFile() {
      // CodePush chooses the bundle location, so a downloaded update can replace the packaged
      // bundle.
      return CodePush.getJSBundleFile();
    }
  };

  // Hook for setting up the instance manager at start; currently a no-op.
  private static void initializeInstanceManager(Context context, ReactInstanceManager reactInstanceManager) {
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // What the work-runtime AAR's startup initializer does; no merged manifest brings it here.
    // The default process is named after the package, as Android names it; a host that leaves
    // ApplicationInfo.processName unset would otherwise make WorkManager run no work here.
    WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
    // Catches the push CLICK that Session re-broadcasts from the launch intent.
    NotificationClickReceiver.instance.setOnIntentEventReceiver(this);
    SoLoader.init(this, false);
    // Calling getReactInstanceManager creates the manager at app start instead of on first use.
    initializeInstanceManager(this, getReactNativeHost().getReactInstanceManager());
  }

}
