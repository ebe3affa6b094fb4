/*
 * WebChromeClient that routes web page UI requests to the Android host through a
 * BaseWebViewController. JavaScript alert and confirm appear as native dialogs on the view's
 * Activity, and new-window requests get a throwaway WebView that sends its first URL back to the
 * opening view. Progress, title and full-screen views are forwarded to the controller. File
 * picking stores the page's callback in a field and starts an image picker on the controller's
 * activity with a fixed request code. It then waits for the host to pass the result into
 * onActivityResult, which delivers the result and clears the callback.
 */
package com.zalvovan.uiview.internal.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.uiview.internal.template.BaseWebViewController;
import com.zalvovan.uiview.internal.util.CookieUtil;
import com.zalvovan.uiview.internal.util.DialogUtil;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import zalvovan.session.Logger2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NMWebChromeClient extends WebChromeClient {
    /**
     * onActivityResult ignores every other request code, so results meant for other requests pass
     * through untouched.
     */
    private static final int REQUEST_CODE_FILE_UPLOADER = 40828;
    private static final String TAG = WebChromeClient.class.getName();

    public static final NMWebChromeClient.Companion Companion = new NMWebChromeClient.Companion(null);
    @NotNull
    private final BaseWebViewController controller;
    /**
     * Set by the legacy openFileChooser overloads before the picker starts, and cleared after its
     * one delivery in onActivityResult.
     */
    @Nullable
    private ValueCallback<Uri> valueCallback;
    /**
     * Set by onShowFileChooser, with the same lifecycle as valueCallback but receiving an array of
     * URIs.
     */
    @Nullable
    private android.webkit.ValueCallback<Uri[]> valueCallbackForLollipop;
    /**
     * Non-null from onShowCustomView until onHideCustomView. isFullScreen reads this field.
     */
    @Nullable
    private View customView;
    @Nullable
    private WebChromeClient.CustomViewCallback customViewCallback;


    /**
     * The Activity comes from the view's context. If there is none, or the Activity is finishing,
     * the JsResult is cancelled so the page's script does not stay waiting. True is returned in
     * every branch, so WebView never shows its own dialog.
     */
    public boolean onJsAlert(@Nullable final WebView view, @Nullable final String url, @Nullable final String message, @Nullable final JsResult result) {
        final Activity activity = (view != null ? view.getContext() : null) instanceof Activity ?
                (Activity)(view != null ? view.getContext() : null) : null;
        if(activity == null) {
            Logger2.logWarning(TAG, "activity is null");
            if(result != null) {
                result.cancel();
            }

            return true;
        } else if(activity.isFinishing()) {
            Logger2.logWarning(TAG, "onJsAlert. activity is finishing");
            if(result != null) {
                result.cancel();
            }

            return true;
        } else {
            DialogUtil.INSTANCE.showDialog(activity, new Function1<AlertDialog.Builder, AlertDialog.Builder>() {
                @NotNull
                public final AlertDialog.Builder invoke(@NotNull AlertDialog.Builder it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    AlertDialog.Builder builder = it.setMessage(message)
                            .setPositiveButton(activity.getString(android.R.string.ok)
                                    , new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    if(result != null) {
                                        result.confirm();
                                    }

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Dismissing with back also confirms, because an alert has only
                                // one outcome.
                                public final void onCancel(DialogInterface it) {
                                    if(result != null) {
                                        result.confirm();
                                    }

                                }
                            });

                    Intrinsics.checkNotNullExpressionValue(builder, "it.setMessage(message)\n \u2026ener{ result?.confirm() }");

                    return builder;
                }
            });
            return true;
        }
    }
    /**
     * Uses the same guards as onJsAlert. OK confirms the result, so the script's confirm() yields
     * true, while the Cancel button and a back dismissal both cancel it, so the script sees false.
     */
    public boolean onJsConfirm(@Nullable final WebView view, @Nullable final String url, @Nullable final String message, @Nullable final JsResult result) {
        final Activity activity = (view != null ? view.getContext() : null) instanceof Activity ?
                (Activity)(view != null ? view.getContext() : null) : null;
        if(activity == null) {
            Logger2.logWarning(TAG, "activity is null");
            if(result != null) {
                result.cancel();
            }

            return true;
        } else if(activity.isFinishing()) {
            Logger2.logWarning(TAG, "onJsConfirm. activity is finishing");
            if(result != null) {
                result.cancel();
            }

            return true;
        } else {
            DialogUtil.INSTANCE.showDialog(activity, new Function1<AlertDialog.Builder, AlertDialog.Builder>() {
                @NotNull
                public final AlertDialog.Builder invoke(@NotNull AlertDialog.Builder it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    AlertDialog.Builder builder = it.setMessage(message)
                            .setPositiveButton(activity.getString(android.R.string.ok)
                                    , new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    if(result != null) {
                                        result.confirm();
                                    }

                                }
                            })
                            .setNegativeButton(activity.getString(android.R.string.cancel)
                                    , new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    if(result != null) {
                                        result.cancel();
                                    }

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public final void onCancel(DialogInterface it) {
                                    if(result != null) {
                                        result.cancel();
                                    }

                                }
                            });

                    Intrinsics.checkNotNullExpressionValue(builder, "it.setMessage(message)\n \u2026ener { result?.cancel() }");

                    return builder;
                }
            });
            return true;
        }
    }
    /**
     * Every console message is logged at warning level, whatever its own level, together with its
     * source line and id. Returning true marks it as handled.
     */
    public boolean onConsoleMessage(@NotNull ConsoleMessage cm) {
        Intrinsics.checkNotNullParameter(cm, "cm");
        Logger2.logWarning("Console Webview", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        return true;
    }

    /**
     * The new WebView is never shown. Its client catches the first page start, loads that URL in
     * the opener and stops itself, so pop-up links open in the current view. The new view reaches
     * WebView through the WebViewTransport in the message, and sendToTarget completes the request.
     * With no context, true is returned without sending the message.
     */
    @SuppressLint({"NewApi"})
    public boolean onCreateWindow(@Nullable final WebView currentWebView, boolean isDialog, boolean userGesture, @Nullable Message message) {
        Logger2.logVerbose(TAG, "onCreateWindow");
        if((currentWebView != null ? currentWebView.getContext() : null) == null) {
            Logger2.logWarning(TAG, "context is null");

            return true;
        } else {
            WebView newWebView = new WebView(currentWebView.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(@Nullable WebView view, @NotNull String url, @Nullable Bitmap favicon) {
                    Intrinsics.checkNotNullParameter(url, "url");
                    currentWebView.loadUrl(url);
                    if(view != null) {
                        view.stopLoading();
                    }

                }
            });

            Object obj = message != null ? message.obj : null;
            // If the message carries no transport, setWebView is skipped but the message is still
            // sent.
            if(!(obj instanceof WebView.WebViewTransport)) {
                obj = null;
            }

            WebView.WebViewTransport transport = (WebView.WebViewTransport)obj;
            if(transport != null) {
                transport.setWebView(newWebView);
            }

            if(message != null) {
                message.sendToTarget();
            }

            return true;
        }
    }

    /**
     * Shared by the three legacy overloads. Their acceptType and capture arguments are not used,
     * so the picker always asks for images.
     */
    private final void openFileChooserInternal(ValueCallback<Uri> valueCallback) {
        this.valueCallback = valueCallback;
        this.startImageSelectActivity();
    }

    public void onProgressChanged(@Nullable WebView view, int progress) {
        this.controller.onProgressChanged(view, progress);
    }
    public void onReceivedTitle(@Nullable WebView view, @Nullable String title) {
        Logger2.logVerbose(TAG, "onReceivedTitle. title: " + title);
        this.controller.onReceivedTitle(view, title);
        // CookieUtil.INSTANCE.sync runs after every title change, once the controller has seen the
        // title.
        CookieUtil.INSTANCE.sync();
    }

    /**
     * Returning true tells WebView that filePathCallback will be called later, from
     * onActivityResult. The params only decide between single and multiple selection; their accept
     * types are not read.
     */
    public boolean onShowFileChooser(@NotNull WebView webView, @NotNull ValueCallback<Uri[]> filePathCallback, @NotNull WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        Logger2.logVerbose(TAG, "onShowFileChooser");
        this.valueCallbackForLollipop = filePathCallback;
        this.startImageSelectActivity(fileChooserParams);
        return true;
    }

    /**
     * The requested orientation is dropped, and the call takes the same path as the two-argument
     * overload.
     */
    public void onShowCustomView(@Nullable View view, int requestedOrientation, @Nullable WebChromeClient.CustomViewCallback callback) {
        this.onShowCustomView(view, callback);
    }

    public void onShowCustomView(@Nullable View view, @Nullable WebChromeClient.CustomViewCallback callback) {
        Logger2.logVerbose(TAG, "onShowCustomView");
        this.customView = view;
        this.customViewCallback = callback;
        if(view != null) {
            // A View that already has a parent cannot be added to another one, so it is detached
            // before the controller adds it. The parent is assumed to be a ViewGroup.
            ViewParent parent = view.getParent();
            if(parent != null) {
                ((ViewGroup)parent).removeView(this.customView);
            }
        }

        this.controller.addFullScreenView(view, callback);
    }

    public void openFileChooser(@NotNull ValueCallback<Uri> uploadMsg) {
        Intrinsics.checkNotNullParameter(uploadMsg, "uploadMsg");
        Logger2.logVerbose(TAG, "openFileChooser For Android < 3.0");
        this.openFileChooserInternal(uploadMsg);
    }

    public void openFileChooser(@NotNull ValueCallback<Uri> uploadMsg,@NotNull String acceptType) {
        Intrinsics.checkNotNullParameter(uploadMsg, "uploadMsg");
        Intrinsics.checkNotNullParameter(acceptType, "acceptType");
        Logger2.logVerbose(TAG, "openFileChooser For For Android 3.0+");
        this.openFileChooserInternal(uploadMsg);
    }

    public void openFileChooser(@NotNull ValueCallback<Uri> uploadMsg, @NotNull String acceptType,@NotNull String capture) {
        Intrinsics.checkNotNullParameter(uploadMsg, "uploadMsg");
        Intrinsics.checkNotNullParameter(acceptType, "acceptType");
        Intrinsics.checkNotNullParameter(capture, "capture");
        Logger2.logVerbose(TAG, "openFileChooser For For Android 4.1+");
        this.openFileChooserInternal(uploadMsg);
    }

    protected final void startImageSelectActivity() {
        this.startImageSelectActivity(null);
    }

    @SuppressLint({"NewApi"})
    protected final void startImageSelectActivity(@Nullable WebChromeClient.FileChooserParams fileChooserParams) {
        Intent intent;
        boolean isMultiMode;
        resolveMode: {
            intent = new Intent();
            intent.addCategory("android.intent.category.OPENABLE");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            intent.setAction("android.intent.action.OPEN_DOCUMENT");
            if(fileChooserParams != null) {
                if(fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    isMultiMode = true;
                    break resolveMode;
                }
            }
            isMultiMode = false;
        }
        if(isMultiMode) {
            Logger2.logDebug(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE");
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }

        // The result arrives at the controller's activity, not here, and must be forwarded to
        // onActivityResult with this request code.
        this.controller.getActivity().startActivityForResult(intent, REQUEST_CODE_FILE_UPLOADER);
    }

    @SuppressLint({"NewApi"})
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        if(requestCode == REQUEST_CODE_FILE_UPLOADER) {
            if(intent == null) {
                Logger2.logWarning(TAG, "data is null");
            }

            Uri result = null;
            // -1 is Activity.RESULT_OK. The intent's single data URI is read here; clip data is
            // read below for the multi-file callback.
            if(resultCode == Activity.RESULT_OK && intent != null) {
                result = intent.getData();
            }

            // The single-URI callback receives null when the picker was cancelled or returned no
            // intent. It is cleared so it cannot be called twice.
            ValueCallback<Uri> valueCallback = this.valueCallback;
            if(valueCallback != null) {
                valueCallback.onReceiveValue(result);
                this.valueCallback = null;
            }

            ValueCallback<Uri[]> callback = this.valueCallbackForLollipop;
            if(callback != null) {
                // Defaults to [data] when a URI came back, or an empty array on cancel. Clip data,
                // when present, replaces this. For example, picking three images gives clip data
                // with 3 items, so the callback receives an array of 3 URIs.
                Uri[] uris = result != null ? new Uri[]{result} : new Uri[0];
                if(resultCode == Activity.RESULT_OK && intent != null && intent.getClipData() != null) {
                    uris = new Uri[intent.getClipData().getItemCount()];
                    for(int i = 0; i < uris.length; i++) {
                        uris[i] = intent.getClipData().getItemAt(i).getUri();
                    }
                }
                callback.onReceiveValue(uris);
                // Clearing the field lets the next chooser request register its own callback.
                this.valueCallbackForLollipop = null;
            }
        }

    }

    /**
     * Removes the full-screen view only when its parent is a ViewGroup, tells WebView through
     * onCustomViewHidden, and clears both fields so isFullScreen returns false afterwards.
     */
    public void onHideCustomView() {
        View view = this.customView;
        ViewParent parent;
        if(view != null) {
            parent = view.getParent();
        } else {
            parent = null;
        }

        if(!(parent instanceof ViewGroup)) {
            parent = null;
        }

        ViewGroup group = (ViewGroup)parent;
        if(group != null) {
            group.removeView(this.customView);
        }

        WebChromeClient.CustomViewCallback callback = this.customViewCallback;
        if(callback != null) {
            callback.onCustomViewHidden();
        }

        this.customView = null;
        this.customViewCallback = null;
    }

    /**
     * True only while the stored custom view is attached to a parent. A view that was never
     * attached, or has since been removed, gives false.
     */
    public final boolean isFullScreen() {
        View view = this.customView;
        ViewParent parent;
        if(view != null) {
            parent = view.getParent();
        } else {
            parent = null;
        }

        return parent != null;
    }

    @NotNull
    protected final BaseWebViewController getController() {
        return this.controller;
    }

    @Nullable
    protected final View getCustomView() {
        return this.customView;
    }

    /**
     * Lets subclasses change the stored view without touching the stored callback, so the two
     * fields can diverge.
     */
    protected final void setCustomView(@Nullable View customView) {
        this.customView = customView;
    }

    @Nullable
    protected final WebChromeClient.CustomViewCallback getCustomViewCallback() {
        return this.customViewCallback;
    }

    protected final void setCustomViewCallback(@Nullable WebChromeClient.CustomViewCallback customViewCallback) {
        this.customViewCallback = customViewCallback;
    }

    /**
     * The controller is required and fixed for the client's lifetime. All forwarding and the
     * picker's activity go through it.
     */
    public NMWebChromeClient(@NotNull BaseWebViewController controller) {
        super();

        Intrinsics.checkNotNullParameter(controller, "controller");
        this.controller = controller;
    }
    /**
     * Holds no members beyond its constructors; the static Companion field is built with a null
     * marker.
     */
    public static final class Companion{
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
