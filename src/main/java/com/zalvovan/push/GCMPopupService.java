/*
 * Shows a received push as an overlay popup window, or launches the app directly. onStartCommand
 * reads the title, message, image path, url and pushId from the intent extras. When isShowPopup is
 * false it goes straight to launchAndDismiss. Otherwise, if the overlay permission is present, it
 * inflates a layout found by name, fills its views and attaches it to the WindowManager. mView is
 * the shared state: removePopupView detaches it, onDestroy calls that, and the service keeps
 * running after a command only while mView is set. launchAndDismiss logs the open with a gameCode
 * read from an XML resource, starts the app or the url, cancels the notification and stops the
 * service.
 */
package com.zalvovan.push;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.log.ZalvovanLog;

import java.net.URLDecoder;

import zalvovan.session.Logger2;

import app.auth.ActivityManager2;

import org.xmlpull.v1.XmlPullParser;

import image.ImageLoader;

import app.adid.SdkUtils;

/**
 *  푸시 팝업 서비스 클래스
 */
public class GCMPopupService extends Service {
    /**
     * 푸시 팝업에 추가할 윈도윈 매니저.
     */
    private WindowManager mWinMgr;
    private String title, message;
    private String imagePath;
    private String url;
    private String pushId;
    private View mView;

    /**
     * URL-decodes a push field as UTF-8, so "Hello+World%21" becomes "Hello World!". On any
     * exception, such as a malformed % sequence or a null argument, it returns the input
     * unchanged.
     */
    private String decodeParam(String param) {
        String decodedParam = new String();
        try {
            decodedParam = URLDecoder.decode(param, "UTF-8");
        } catch (Exception e) {
            decodedParam = param;
        }
        return decodedParam;
    }

    /**
     * Walks the parser's events, remembering the most recent start-tag name, and takes the text of
     * TEXT events while that name is gameCode, ignoring case. Returns "" if none is seen; any
     * exception ends the walk and returns what was found so far.
     */
    private String readGameCode(XmlPullParser parser) {
        String ret = "";
        String name = null;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if ((true == (name.equalsIgnoreCase("gameCode")))) {
                            ret = parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Logger2.logWarning("net.zalvovan.push.GCMPopupService", "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so clients cannot bind; the service works through onStartCommand.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger2.logVerbose("net.zalvovan.push.GCMPopupService", "onDestroy");
        // Detaches the overlay before the service goes away so the window does not stay on screen.
        removePopupView();
        super.onDestroy();
    }

    /**
     * UI를 삭제한다.
     */
    private void removePopupView() {
        // Returns early when nothing is attached, so the repeated calls from the buttons and
        // onDestroy do nothing after the first.
        if (null == mView)
            return;

        // mWinMgr is assigned in the same branch that sets mView, so it is non-null whenever mView
        // is.
        mWinMgr.removeView(mView);
        mView = null;
    }

    /**
     * 애플리케이션을 실행하고 팝업을 삭제한다.
     */
    private void launchAndDismiss(final int notiId) {
        Logger2.logVerbose("net.zalvovan.push.GCMPopupService", "startActivity : " + notiId);

        // extract gameCode from nmconfiguration.xml
        int id = getResources().getIdentifier("nmconfiguration", "xml", getPackageName());
        // Without the XML resource the open is not logged, but the launch below still happens.
        if (id == 0) {
            Logger2.logWarning("net.zalvovan.push.GCMPopupService", "nmconfiguration.xml file is not found.");
        } else {
            XmlResourceParser xml = getResources().getXml(id);
            String gameCode = readGameCode(xml);
            xml.close();
            // push log
            ZalvovanLog.receivedPushExecute(this, gameCode, pushId);
        }

        Intent intent;
        // With no url, the app's own launch activity is opened. FLAG_ACTIVITY_NEW_TASK is required
        // because a Service is not an Activity context.
        if (TextUtils.isEmpty(url)) {
            String packageName = getPackageName();
            intent = getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // With a url, ACTION_VIEW lets whichever app handles that URI open it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notiId);

        // Stopping here leads to onDestroy, which removes any popup still attached.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logDebug("net.zalvovan.push.GCMPopupService", "GCMPopupService onStartCommand");

        ActivityManager2.getInstance().initialize(getApplicationContext());

        if (null != intent) {
            final Bundle extras = intent.getExtras();
            if (null != extras) {
                // Logs every extra key and value, for debugging the received payload.
                StringBuffer logText = new StringBuffer();

                logText.append("Push data : ");
                logText.append(extras.toString());
                for (String key : extras.keySet()) {
                    logText.append("\n");
                    logText.append(key);
                    logText.append(" : ");
                    logText.append(extras.get(key));
                }
                Logger2.logDebug("net.zalvovan.push.GCMPopupService", logText.toString());

                title = extras.getString("title");
                message = extras.getString("message");
                // Only title and message are URL-decoded; imagePath and url are used as received.
                title = decodeParam(title);
                message = decodeParam(message);
                imagePath = extras.getString("pushPopupImageFilePath");
                url = extras.getString("url");

                // push log
                pushId = extras.getString("pushId");
                // A missing or empty pushId becomes "0", so the open log below always receives a
                // value.
                if (TextUtils.isEmpty(pushId))    pushId = "0";

                // isShowPopup defaults to true when absent, and notificationID defaults to 0
                // through getInt.
                boolean isShowPopup = extras.getBoolean("isShowPopup", true);
                final int notiId = extras.getInt("notificationID");
                if (false == isShowPopup) {
                    launchAndDismiss(notiId);
                } else {
                    // API LIST에 SYSTEM_ALERT_WINDOW 설정 확인. 없으면 팝업은 show 안한다
                    if (SdkUtils.hasPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        mWinMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                        // Removes any popup left by an earlier command before inflating a new one,
                        // so two pushes in a row leave only the latest on screen.
                        removePopupView();

                        // 레이아웃 강제 지정!
                        int layoutId = SdkUtils.getResourceId(getApplicationContext(), "layout", "nm_push_layout");
                        // The layout is looked up by name; if it is absent the service stops and
                        // returns at once, with mView still null.
                        if (layoutId == 0) {
                            Logger2.logError("ZalvovanS.Push", "Layout not found : nm_push_layout.xml");
                            stopSelf();
                            return super.onStartCommand(intent, flags, startId);
                        }
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        // Inflated without a parent; the window parameters built below supply its
                        // layout params.
                        mView = inflater.inflate(layoutId, null);

                        // CLOSE
                        int closeId = SdkUtils.getResourceId(getApplicationContext(), "id", "nm_push_close");
                        Button closeButton = mView.findViewById(closeId);
                        closeButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only ACTION_UP closes the popup. Other touch events return
                                // false, so the button keeps receiving the rest of the gesture.
                                if (MotionEvent.ACTION_UP == event.getAction()) {
                                    removePopupView();
                                    stopSelf();
                                    return true;
                                }

                                return false;
                            }
                        });

                        // RUN
                        int runId = SdkUtils.getResourceId(getApplicationContext(), "id", "nm_push_run");
                        Button runButton = mView.findViewById(runId);
                        // Same ACTION_UP pattern as the close button. The popup is removed before
                        // launchAndDismiss starts the activity, and notiId is captured from the
                        // enclosing command.
                        runButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (MotionEvent.ACTION_UP == event.getAction()) {
                                    removePopupView();
                                    stopSelf();

                                    launchAndDismiss(notiId);

                                    return true;
                                }

                                return false;
                            }
                        });

                        // TITLE
                        int titleId = SdkUtils.getResourceId(getApplicationContext(), "id", "nm_push_title");
                        final TextView textTitle = mView.findViewById(titleId);
                        // An empty title hides its view; otherwise the text is rendered as HTML.
                        if (TextUtils.isEmpty(title)) {
                            textTitle.setVisibility(View.GONE);
                        } else {
                            textTitle.setText(Html.fromHtml(title));
                        }

                        // MESSAGE
                        int messageId = SdkUtils.getResourceId(getApplicationContext(), "id", "nm_push_message");
                        final TextView  textMsg = mView.findViewById(messageId);
                        if (TextUtils.isEmpty(message)) {
                            textMsg.setVisibility(View.GONE);
                        } else {
                            textMsg.setText(Html.fromHtml(message));
                        }

                        // IMAGE
                        int imageId = SdkUtils.getResourceId(getApplicationContext(), "id", "nm_push_image");
                        final ImageView imageView = mView.findViewById(imageId);
                        // An empty imagePath hides the image view and keeps the text.
                        if (TextUtils.isEmpty(imagePath)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            // With an image, the title and message are hidden even if set. If the
                            // load then reports a non-zero resultCode, the image view is hidden
                            // too and only the buttons remain.
                            textTitle.setVisibility(View.GONE);
                            textMsg.setVisibility(View.GONE);

                            ImageLoader.load(getApplicationContext(), imagePath, new ImageLoader.LoadCallback() {
                                @Override
                                public void onResult(int resultCode, Bitmap bitmap) {
                                    // A resultCode of 0 is treated as success; any other value
                                    // hides the image.
                                    if (resultCode == 0) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        imageView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

                        // An overlay window (TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before)
                        // needs the SYSTEM_ALERT_WINDOW check made above.
                        // FLAG_NOT_FOCUSABLE lets key input pass to the window behind.
                        LayoutParams windowLayoutParams =
                                new LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
                                        LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT) ;

                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        // Once attached, mView stays non-null, so the check after this block
                        // leaves the service running until a button removes the view.
                        wm.addView(mView, windowLayoutParams);
                    }
                }
            }
        }

        // Stops the service at the end of a command unless a popup view is attached; the popup's
        // buttons stop it once the view is removed.
        if (null == mView)
            this.stopSelf();

        // Returns Service's default result, which for current target SDKs is START_STICKY. A
        // killed service may therefore be restarted with a null intent, which the null check above
        // handles.
        return super.onStartCommand(intent, flags, startId);
    }
}
