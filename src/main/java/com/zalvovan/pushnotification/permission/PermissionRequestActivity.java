/*
 * Shows a runtime permission prompt for a caller that has no Activity of its own.
 * Companion.requestPermission puts the permission names and a ResultReceiver into the launch
 * intent. onCreate reads them back and calls requestPermissions. onRequestPermissionsResult then
 * signals the receiver with code 9999 and an empty bundle, and the activity closes without
 * animation. The signal carries no grant results, so the receiver has to read the permission
 * states itself. Below API 23 the activity is skipped and the receiver is signalled at once.
 */
package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import com.zalvovan.pushnotification.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class PermissionRequestActivity extends Activity {
    public static final Companion companion = new Companion(null);
    /**
     * Set only when the launch intent has extras; if it stays null, the result is never reported
     * to anyone.
     */
    private ResultReceiver resultReceiver;
    private String[] permissions;
    private HashMap viewCache;

    private final void finishWithoutTransition() {
        finish();
        overridePendingTransition(0, 0);
    }

    public void _$_clearFindViewByIdCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Looks up a view by id and memoises the result per id in a map created on first use. A lookup
     * that finds nothing stores null, so later calls for that id go back to findViewById.
     */
    public View _$_findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.nm_activity_permission_request);
        Intent intent = this.getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // From API 33 the class-checked getParcelable overload is used; earlier releases only
            // offer the untyped one.
            this.resultReceiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? bundle.getParcelable("listener", ResultReceiver.class) : bundle.getParcelable("listener");
            this.permissions = bundle.getStringArray("permissions");
        }

        String[] permissions = this.permissions;
        if (permissions != null) {
            // 9999 is the request code here and also the result code sent to the receiver; the
            // dialog's answer arrives in onRequestPermissionsResult.
            this.requestPermissions(permissions, 9999);
        } else {
            // With no permission list there is nothing to ask, so the activity closes without
            // signalling the receiver.
            this.finishWithoutTransition();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ResultReceiver resultReceiver = this.resultReceiver;
        if (resultReceiver != null) {
            // Sent whatever the grant results are; the requestCode, permissions and grantResults
            // arrays are not forwarded.
            resultReceiver.send(9999, new Bundle());
        }

        this.finishWithoutTransition();
    }

    public static final class Companion {
        private Companion() {
        }

        private void startPermissionActivity(Context context, String[] permissions, ResultReceiver listener) {
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.putExtra("permissions", permissions);
            intent.putExtra("listener", listener);
            // NEW_TASK lets the activity start from a non-Activity context, such as an application
            // or service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public void requestPermission(Context context, String[] permissions, ResultReceiver listener) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            Intrinsics.checkNotNullParameter(listener, "listener");
            // Runtime permissions exist only from API 23, so older devices get the same signal at
            // once, without starting the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.startPermissionActivity(context, permissions, listener);
            } else {
                listener.send(9999, new Bundle());
            }

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
