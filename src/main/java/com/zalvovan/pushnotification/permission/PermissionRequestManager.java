/*
 * Checks and requests Android permissions for callers, who get the outcome through
 * PermissionsResultListener, and opens the system notification settings for the app.
 * requestPermission first reads the current states with checkPermissionStates. Only when something
 * is denied on API 23 or later does it hand off to PermissionRequestActivity. The ResultReceiver
 * callback for that activity runs on the main looper and reads the states again to build the final
 * answer. The manager keeps no state of its own; instance is its one shared object.
 */
package com.zalvovan.pushnotification.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class PermissionRequestManager {
    public static final PermissionRequestManager instance = new PermissionRequestManager();

    public interface PermissionsResultListener {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean allGranted);
    }

    private PermissionRequestManager() {
    }

    public final boolean areNotificationsEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public final void requestPermission(final Context context, final String[] permissions, final PermissionsResultListener permissionsResultListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(permissionsResultListener, "permissionsResultListener");
        int[] permissionStates = checkPermissionStates(context, permissions);
        // allGranted is true when no state equals PERMISSION_DENIED, so an empty permissions array
        // counts as all granted.
        boolean allGranted = !ArraysKt.contains(permissionStates, PackageManager.PERMISSION_DENIED);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || allGranted) {
            // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every permission is
            // reported as granted.
            permissionsResultListener.onRequestPermissionsResult(permissions, new int[permissions.length], true);
            return;
        }
        PermissionRequestActivity.companion.requestPermission(context, permissions, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // The activity's result code and bundle are ignored; the states are read again, so
                // whatever the user chose in the dialog shows up here.
                int[] resultStates = PermissionRequestManager.instance.checkPermissionStates(context, permissions);
                permissionsResultListener.onRequestPermissionsResult(permissions, resultStates, !ArraysKt.contains(resultStates, PackageManager.PERMISSION_DENIED));
            }
        });
    }

    public final void openAppNotificationSettings(Context context) {
        Intent putExtra;
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent();
        int sdkInt = Build.VERSION.SDK_INT;
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // Before API 26 the settings screen is addressed with the app_package and app_uid extras;
        // from API 26 on, with the EXTRA_APP_PACKAGE key.
        if (sdkInt < Build.VERSION_CODES.O) {
            intent.putExtra("app_package", context.getPackageName());
            putExtra = intent.putExtra("app_uid", context.getApplicationInfo().uid);
            Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(\"app_uid\", context.applicationInfo.uid)");
        } else {
            putExtra = intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(\"android.provid…GE\", context.packageName)");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns one state per input permission, in the same order. For example, on API 30 with
     * CAMERA and POST_NOTIFICATIONS, the result is the CAMERA check followed by
     * PERMISSION_GRANTED.
     */
    final int[] checkPermissionStates(Context context, String[] permissions) {
        ArrayList states = new ArrayList();
        for (String permission : permissions) {
            boolean shouldCheck = true;
            // Before API 33 the notification permission does not exist and counts as granted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Intrinsics.areEqual(permission, "android.permission.POST_NOTIFICATIONS")) {
                shouldCheck = false;
            }
            Integer state = Integer.valueOf(shouldCheck ? ContextCompat.checkSelfPermission(context, permission) : PackageManager.PERMISSION_GRANTED);
            states.add(state);
        }
        return CollectionsKt.toIntArray(states);
    }
}
