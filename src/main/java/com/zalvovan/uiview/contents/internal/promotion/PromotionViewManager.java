/*
 * Shows a run of promotions as stacked web views, one for each promotion, with only the current
 * one visible. The controller holds the promotion list and the current index. This class lazily
 * creates one NMWebView per list entry, adds them to a shared frame, loads each URL and attaches a
 * JavaScript bridge that knows its index. getWebView maps the controller's index to a list entry,
 * so nextWebView advances by destroying the current view, bumping the index, revealing the next
 * view and resyncing the shared chrome. A lazily created arrow at the bottom hints that a
 * landscape page can scroll and hides once the user scrolls down.
 */
package com.zalvovan.uiview.contents.internal.promotion;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.internal.manager.ViewManager;
import com.zalvovan.uiview.internal.webkit.NMWebView;

import zalvovan.session.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.adid.SdkUtils;

public final class PromotionViewManager extends ViewManager  {
    public static final class Companion {
        private Companion() {
        }
    }
    public static final Companion Companion = new Companion();
    /**
     * The list is built on first use with one web view per promotion present at that moment; its
     * positions line up with promotion indices, and later list changes are not reflected.
     */
    private final Lazy webViewListLazy;
    private final Lazy scrollArrowLazy;
    private static final String TAG = PromotionViewManager.class.getName();

    public PromotionViewManager(PromotionController promotionController, final WebViewConfig.Value config) {
        super(promotionController, config);
        this.promotionController = promotionController;
        this.webViewListLazy = LazyKt.lazy(new WebViewListFactory());
        this.scrollArrowLazy = LazyKt.lazy(new ScrollArrowFactory());

    }

    final PromotionController promotionController;

    private final PromotionData getCurrentPromotion() {
        return promotionController.getCurrentPromotion();
    }

    private final List<PromotionData> getPromotionList() {
        return promotionController.getPromotionList();
    }

    private final ImageView getScrollArrow() {
        // The arrow ImageView is created on first access, so initScrollArrow and the show/hide
        // calls all work on the same instance.
        return (ImageView) scrollArrowLazy.getValue();
    }

    private final ArrayList<NMWebView> getWebViewList() {
        return (ArrayList) webViewListLazy.getValue();
    }

    private final void hideScrollArrow() {
        ImageView scrollArrow = getScrollArrow();
        scrollArrow.setVisibility(View.GONE);
        scrollArrow.clearAnimation();
    }

    private final void initScrollArrow() {
        // The arrow is a 45dp square placed 6dp above the bottom edge, centred horizontally.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SdkUtils.dpToPx(45.0f, getActivity()), SdkUtils.dpToPx(45.0f, getActivity()));
        params.bottomMargin = SdkUtils.dpToPx(6.0f, getActivity());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        ImageView scrollArrow = getScrollArrow();
        scrollArrow.setLayoutParams(params);
        scrollArrow.setImageResource(com.zalvovan.webview.R.drawable.nm_webview_scroll_arrow);
        scrollArrow.setVisibility(View.GONE);
        scrollArrow.setContentDescription(getLocaleContext().getString(com.zalvovan.webview.R.string.nm_webview_scrollable_down));
        ViewGroup bottomTop = findViewById(com.zalvovan.webview.R.id.nm_webview_bottom_top);
        if (bottomTop != null) {
            // A View may have only one parent, so it is detached from any earlier parent first;
            // otherwise addView would throw IllegalStateException. If the bottom container is
            // missing, the arrow is never attached.
            ViewParent parent = getScrollArrow().getParent();
            ViewGroup parentViewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parentViewGroup != null) {
                parentViewGroup.removeView(getScrollArrow());
            }
            bottomTop.addView(getScrollArrow());
        }
    }

    private final void initWebViews() {
        final FrameLayout webViewContainer = findViewById(com.zalvovan.webview.R.id.nm_webview_webview_frame);
        if (webViewContainer != null) {
            // Clearing the frame first means a repeated init re-adds the same web views instead of
            // duplicating them.
            webViewContainer.removeAllViews();
            List<PromotionData> list = getPromotionList();
            int promotionCount = list != null ? list.size() : 0;
            int index = 0;
            while (index < promotionCount) {
                PromotionData promotion = getPromotionList() != null ? getPromotionList().get(index) : null;
                NMWebView webView = getWebViewList().get(index);
                // Inserting each view at child index 0 puts later promotions beneath earlier ones;
                // with three promotions the child order ends as 2, 1, 0, so promotion 0 is drawn
                // on top.
                webViewContainer.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // only the first promotion's web view starts visible
                if (index != 0) {
                    webView.setVisibility(View.INVISIBLE);
                }
                webView.setOnScrollChangeListenerCompat(new NMWebView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NMWebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        Logger2.logDebug(TAG, "onScrollChange : " + scrollX + ", " + scrollY + ", " + oldScrollX + ", " + oldScrollY);
                        // A larger scrollY means the page moved down, so the arrow is hidden;
                        // nothing here shows it again.
                        if (scrollY > oldScrollY) {
                            Logger2.logDebug(TAG, "onScrollChange hideScrollArrow");
                            hideScrollArrow();
                        }
                    }
                });
                webView.setWebViewClient(getController().getWebViewClient());
                webView.setWebChromeClient(getController().getWebChromeClient());
                // Each page gets a JavaScript bridge named "native" that carries its own index.
                webView.addJavascriptInterface(new PromotionJsInterface(webView, promotionController, index), "native");
                appendExtraUserAgent(webView);
                // A promotion with no URL loads an empty string instead of passing null to
                // loadUrl.
                String url = promotion != null ? promotion.getUrl() : null;
                if (url == null) {
                    url = "";
                }
                webView.loadUrl(url);
                index++;
            }
            String tag = TAG;
            StringBuilder userAgentLog = new StringBuilder().append("UserAgent: ");
            // The logged user agent comes from the current web view, which is index 0 right after
            // init unless the controller's index was already moved.
            WebView currentWebView = getWebView();
            WebSettings currentSettings = currentWebView != null ? currentWebView.getSettings() : null;
            String userAgentString = currentSettings != null ? currentSettings.getUserAgentString() : null;
            Logger2.logInfo(tag, userAgentLog.append(userAgentString).toString());
        }
    }

    /**
     * Returns true only in landscape, for a promotion that is not a purchase type, when the
     * current page is at vertical offset 0 and the given view reports it can scroll. For example,
     * landscape, a non-purchase promotion, offset 0 and a scrollable page gives true; portrait or
     * an undefined orientation gives false.
     */
    private final boolean isEnabledScrollArrow(NMWebView webView) {
        NMWebView currentWebView = getNmWebView();
        boolean enabled = false;
        Context context = currentWebView != null ? currentWebView.getContext() : null;
        Resources resources = context != null ? context.getResources() : null;
        Configuration configuration = resources != null ? resources.getConfiguration() : null;
        int orientation = configuration != null ? configuration.orientation : Configuration.ORIENTATION_UNDEFINED;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            PromotionData currentPromotion = promotionController.getCurrentPromotion();
            if (currentPromotion == null || currentPromotion.getContentsType() != PromotionData.CONTENTS_TYPE_PURCHASE) {
                if ((getNmWebView() != null ? getNmWebView().getVerticalScrollOffset() : 0) == 0 && webView != null) {
                    if (!webView.isScrollable()) {
                        enabled = false;
                    } else {
                        enabled = true;
                    }
                    return enabled;
                }
            }
        }
        return false;
    }

    /**
     * Destroys the current page's web view. It remains in the list but leaves the container.
     */
    private final void removeCurrentWebView() {
        NMWebView nmWebView = getNmWebView();
        if (nmWebView != null) {
            nmWebView.onDestroy();
        }
    }

    private final void showScrollArrow() {
        ImageView scrollArrow = getScrollArrow();
        // The arrow slides from 30 pixels above its place down to rest; with repeatCount 1 the 500
        // ms slide plays twice, about one second in all.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -30.0f, 0.0f);
        animation.setRepeatCount(1);
        animation.setDuration(500);
        scrollArrow.startAnimation(animation);
        scrollArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Re-applies the shared UI to whichever web view is now current: title, back and forward
     * buttons, refresh/stop, progress, the not-show-today option, margins, the arrow and the error
     * view.
     */
    private final void syncViews() {
        getController().onReceivedTitle(getWebView(), getWebView() != null ? getWebView().getTitle() : null);
        syncFloatingBack();
        syncControllerBarBackForward();
        toggleRefreshStop(true);
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ViewGroup notShowToday = getNotShowToday();
        if (notShowToday != null) {
            notShowToday.setVisibility(getUseNotShowToday() ? View.VISIBLE : View.GONE);
        }
        adjustFloatingBackMargin();
        syncScrollArrow();
        // The error view is set last, so a ClassCastException there is only printed and the
        // earlier syncing steps have already run.
        try {
            NMWebView nmWebView = getNmWebView();
            boolean isError;
            if (nmWebView != null) {
                isError = nmWebView.isError();
            } else {
                isError = false;
            }
            setErrorViewVisible(isError);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean getUseNotShowToday() {
        PromotionData currentPromotion = getCurrentPromotion();
        return currentPromotion != null ? currentPromotion.getUseNotShowToday() : false;
    }


    @Override
    public WebView getWebView() {
        // Returns null once the controller's index passes the end of the list; nextWebView relies
        // on this to detect that no promotion is left.
        return promotionController.getPromotionIndex() < getWebViewList().size() ? getWebViewList().get(promotionController.getPromotionIndex()) : null;
    }

    @Override
    public void initCustomViews(Map<String, ? extends View> customViews) {
        // Web views are set up before the arrow, so the arrow is added to the bottom container
        // after the pages have started loading.
        initWebViews();
        initScrollArrow();
    }

    @Override
    protected boolean onClickClose(){
        return promotionController.onClickClose();
    }

    @Override
    protected boolean onClickErrorView(ViewGroup errorLayout, ImageView errorImage, TextView errorText){
        return promotionController.onClickErrorView();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Orientation is one of the arrow's conditions, so it is re-evaluated on every rotation.
        syncScrollArrow();
    }

    public final void syncScrollArrow() {
        if (isEnabledScrollArrow(getNmWebView())) {
            showScrollArrow();
        } else {
            hideScrollArrow();
        }
    }

    /**
     * Returns whether another promotion could be shown. With two promotions at index 0, it
     * destroys view 0, moves to index 1, makes view 1 visible and returns true; a second call
     * destroys view 1, moves to index 2, finds no view and returns false. The index stays advanced
     * even when false is returned.
     */
    public final boolean nextWebView() {
        removeCurrentWebView();
        promotionController.setPromotionIndex(promotionController.getPromotionIndex() + 1);
        NMWebView nmWebView = getNmWebView();
        boolean hasNext;
        if (nmWebView != null) {
            nmWebView.setVisibility(View.VISIBLE);
            syncViews();
            hasNext = true;
        } else {
            hasNext = false;
        }
        return hasNext;
    }

    /**
     * Yields null when the index is out of range or the current view is a plain WebView, so
     * callers need only one null check.
     */
    private final NMWebView getNmWebView() {
        WebView webView = getWebView();
        if (!(webView instanceof NMWebView)) {
            webView = null;
        }
        return (NMWebView) webView;
    }

    private final class WebViewListFactory extends Lambda<ArrayList<NMWebView>> implements Function0<ArrayList<NMWebView>> {
        WebViewListFactory() {
            super(0);
        }

        @Override
        public final ArrayList<NMWebView> invoke() {
            int count;
            ArrayList<NMWebView> webViews = new ArrayList<>();
            List<PromotionData> list = getPromotionList();
            count = list != null ? list.size() : 0;
            for (int i = 0; i < count; i++) {
                // Each web view is created with the controller's activity as its context.
                NMWebView nmWebView = new NMWebView(getController().getActivity());
                webViews.add(nmWebView);
            }
            return webViews;
        }
    }


    private final class ScrollArrowFactory extends Lambda<ImageView> implements Function0<ImageView> {
        ScrollArrowFactory() {
            super(0);
        }

        @Override
        public ImageView invoke() {
            return new ImageView(getActivity());
        }
    }
}
