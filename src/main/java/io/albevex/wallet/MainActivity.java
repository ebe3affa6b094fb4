/*
 * Hosts the React Native component "ZalvovanWallet" and passes each Android lifecycle,
 * activity-result, new-intent and permission callback to the Session singleton, when one exists,
 * before the superclass gets it. At creation it registers the activity with Session and starts the
 * Nmss4WalletSa detector with a callback that opens a non-cancelable DetectDialog. It checks the
 * launch intent for a push click 1.5 s later, and checks each new intent right away. onDestroy
 * drops any pending handler work and closes the detector, pairing the Init made in onCreate.
 */
package io.albevex.wallet;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.ReactActivity;
import com.zalvovan.nmss4wallet.Nmss4WalletSa;

import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;
import zalvovan.session.Session;

import dialog.DetectDialog;

public class MainActivity extends ReactActivity {

    /**
     * Built while the activity is constructed on the main thread, so posted work such as the
     * delayed push check runs on the UI thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Every detection notification opens the dialog; dFlag and desc are not looked at.
     */
    Nmss4WalletSa.DetectCallBack detectCallback = new Nmss4WalletSa.DetectCallBack() {
        @Override
        public void onDetectNotify(int dFlag, String desc) {
            showDetectDialog();
        }
    };

    @Override
    protected String getMainComponentName() {
        return "ZalvovanWallet";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Session may not exist yet or may already be gone, so every forwarding method checks
        // getInstance for null before calling it.
        if (Session.getInstance() != null) {
            Session.getInstance().onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.getInstance() != null) {
            Session.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (Session.getInstance() != null) {
            Session.getInstance().onNewIntent(this, intent);
        }
        handlePushIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Session.getInstance() != null) {
            Session.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the superclass restores no saved instance state, so the screen is
        // always rebuilt from scratch.
        super.onCreate(null);
        Session.onActivityCreated(this);

        Nmss4WalletSa.getInstObj().Init(this, detectCallback, "2.3.1");

        // The launch intent is handled after 1500 ms rather than inline; if the activity is
        // destroyed first, onDestroy cancels this runnable.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handlePushIntent(getIntent());
            }
        }, 1500);
    }

    @Override
    protected void onPause() {
        if (Session.getInstance() != null) {
            Session.getInstance().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (Session.getInstance() != null) {
            Session.getInstance().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (Session.getInstance() != null) {
            Session.getInstance().onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (Session.getInstance() != null) {
            Session.getInstance().onDestroy();
        }
        // Cancels the delayed launch-intent check if it has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        Nmss4WalletSa.getInstObj().Close();
        super.onDestroy();
    }

    private void handlePushIntent(Intent intent) {
        if (intent == null) {
            Logger2.logDebug("######", "push intent is null");
            return;
        }
        // Only an action equal to the package name plus ".push.action.CLICK" is accepted; for
        // package io.albevex.wallet that is io.albevex.wallet.push.action.CLICK.
        if ((getPackageName() + ".push.action.CLICK").equals(intent.getAction())) {
            String pushExecuteUrl = intent.getStringExtra("pushExecuteUrl");
            Logger2.logDebug("######", String.format("deepLink: %s", pushExecuteUrl == null ? "null" : pushExecuteUrl));
            // The URL must begin with "nm" followed by the configured client id; with client id
            // "abc", a URL starting "nmabc" is opened as ACTION_VIEW, and any other URL is
            // silently ignored.
            if (pushExecuteUrl != null && pushExecuteUrl.startsWith("nm" + SdkConfig.getClientId())) {
                Intent newIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(pushExecuteUrl));
                startActivity(newIntent);
            }
        } else {
            Logger2.logDebug("######", "push action invalid");
        }
    }

    public void showDetectDialog() {
        // Shown through the support fragment manager under the dialog's own tag.
        DetectDialog detectDialog = new DetectDialog(getApplicationContext());
        detectDialog.setCancelable(false);
        detectDialog.show(getSupportFragmentManager(), detectDialog.getTag());
    }
}
