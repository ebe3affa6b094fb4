/*
 * Exposes the PushNotification SDK to JS as "NMGPushNotificationModule". It covers registration
 * with the push service, foreground display switches for notice and game pushes, and allow flags
 * for notice, game and night-notice pushes. It also reports the state of the system notification
 * settings. The registration, settings-screen and setAllowPushNotification methods post a Runnable
 * to mainHandler. The other methods call the SDK on the calling thread. SDK results go to JS as
 * maps built by ReactConverters.errorToMap.
 */
package io.albevex.wallet.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.zalvovan.pushnotification.PushNotification;

import kotlin.Unit;

public class RCTPushNotificationModule extends RCTBaseModule {

  public RCTPushNotificationModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "NMGPushNotificationModule";
  }

  @ReactMethod
  public void registerForRemoteNotification(Callback callback) {
    // 푸시 수신을 위해 푸시클라우드 접속
    Runnable runnable = () -> PushNotification.requestNotificationPermission(context, result -> {
      // Registration is started inside the permission callback, so it runs after the permission
      // request completes. It runs whatever result holds.
      PushNotification.INSTANCE.registerForRemoteNotification(context, channelResult -> {
        if (callback != null) {
          // Only the channel result reaches JS; the permission result is not passed on.
          callback.invoke(ReactConverters.errorToMap(channelResult));
        }
        return Unit.INSTANCE;
      });
    });
    // Posted through mainHandler, so the SDK calls start there rather than on the bridge thread.
    mainHandler.post(runnable);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean isRegistered() {
    return PushNotification.INSTANCE.isRegistered(context);
  }

  @ReactMethod
  public void disableAutoRegister() {
    // 푸시 클라우드 자동 접속 방지 설정
    PushNotification.INSTANCE.disableAutoRegister(context);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean foregroundPushNotice() {
    // 앱이 활성 상태일 때 푸시 수신이 설정되어 있지 않다면 수신받지 않는다.
    return PushNotification.INSTANCE.enabledForegroundNoticeNotification(context);
  }

  @ReactMethod
  public void setForegroundPushNotice(boolean enabled) {
    PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(context, enabled);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean foregroundPushGame() {
    // 앱이 활성 상태일 때 푸시 수신이 설정되어 있지 않다면 수신받지 않는다.
    return PushNotification.INSTANCE.enabledForegroundGameNotification(context);
  }

  @ReactMethod
  public void setForegroundPushGame(boolean enabled) {
    PushNotification.INSTANCE.setEnabledForegroundGameNotification(context, enabled);
  }

  @ReactMethod
  public void gotoPushSetting() {
    Runnable runnable = () -> {
      Intent intent = null;
      // From Android 8.0 (API 26) the app's own notification settings page is opened through the
      // package extra. Older versions fall back to the app details page through a package: URI.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
      } else {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
      }
      // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
      // not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    };
    mainHandler.post(runnable);
  }

  @ReactMethod
  public void getAllowPushNotification(Callback callback) {
    PushNotification.INSTANCE.getAllowPushNotification(context, (channelResult, allowTypes) -> {
      if (callback != null) {
        // Each allow type is flattened to true only when it is ON. JS receives (error map, notice,
        // game, nightNotice) in that order.
        callback.invoke(
            ReactConverters.errorToMap(channelResult),
            allowTypes.getNotice() == PushNotification.AllowType.ON,
            allowTypes.getGame() == PushNotification.AllowType.ON,
            allowTypes.getNightNotice() == PushNotification.AllowType.ON
        );
      }
      return Unit.INSTANCE;
    });
  }

  @ReactMethod
  public void setAllowPushNotification(boolean notice, boolean game, boolean nightNotice, Callback callback) {
    // Booleans map to ON or OFF in the same notice, game and night-notice order that
    // getAllowPushNotification reports.
    PushNotification.AllowTypes allowTypes = new PushNotification.AllowTypes(
        notice ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF,
        game ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF,
        nightNotice ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF
    );
    Runnable runnable = () -> PushNotification.INSTANCE.setAllowPushNotification(context, allowTypes, (channelResult) -> {
      if (callback != null) {
        callback.invoke(ReactConverters.errorToMap(channelResult));
      }
      return Unit.INSTANCE;
    });
    mainHandler.post(runnable);
  }

  @ReactMethod
  public void isNotificationSettingEnabled(Callback callback) {
    // Starts at -1, and every branch below ends at 1 (some notifications blocked) or 2 (all
    // allowed). On 8.0 or later, with the global switch on, one channel at IMPORTANCE_NONE gives
    // 1. If no channel is blocked, including when there are no channels, status stays -1 and then
    // becomes 2.
    int status = -1;
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(
          Context.NOTIFICATION_SERVICE);
      if (notificationManager.areNotificationsEnabled()) {
        // android 8.0 이상
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
          if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            status = 1;
            break;
          }
        }
        if (status == -1) {
          status = 2;
        }
      } else {
        // 전역 알림 설정이 꺼져 있음
        status = 1;
      }
    } else if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      // 8.0 미만 기기
      status = 1;
    } else {
      status = 2;
    }
    if (callback != null) {
      callback.invoke(status);
    }
  }
}
