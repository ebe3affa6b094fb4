package com.zalvovan.uiview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.HashMap;

/**
 * 웹뷰에서 발생 된 이벤트를 관리하기 위한 리스너
 */
public interface OnWebViewEventListener {
    /**
     * 컴패니언 객체
     */
    Companion COMPANION = Companion.INSTANCE;

    /**
     * 컴패니언 클래스
     */
    final class Companion {
        /**
         * 컴패니언 객체
         */
        static final Companion INSTANCE = new Companion();

        private Companion() {

        }

        /**
         * 콜백을 추가하기 위한 메서드
         *
         * @param listener    기존의 리스너
         * @param callbackMap 추가하려는 콜백
         * @return 추가가 완료 된 OnWebViewEventListener를 반환한다.
         */
        public final OnWebViewEventListener addCallback(
                final OnWebViewEventListener listener,
                final HashMap<WebViewState, Function0<Unit>> callbackMap
        ) {
            return new OnWebViewEventListener() {
                @Override
                public void onEvent(WebViewState state, WebViewResult result) {
                    Function0<Unit> callback = null;
                    switch (state) {
                        case OPENED:
                            callback = callbackMap.get(WebViewState.OPENED);
                            if (callback != null) callback.invoke();
                            break;

                        case REWARDED:
                            callback = callbackMap.get(WebViewState.REWARDED);
                            if (callback != null) callback.invoke();
                            break;

                        case FAILED:
                            callback = callbackMap.get(WebViewState.FAILED);
                            if (callback != null) callback.invoke();
                            break;

                        case CLOSED:
                            callback = callbackMap.get(WebViewState.CLOSED);
                            if (callback != null) callback.invoke();
                            break;
                    }
                    if (listener != null) {
                        listener.onEvent(state, result);
                    }
                }
            };
        }
    }

    /**
     * 웹뷰 이벤트가 발생하면 호출되는 메서드
     *
     * @param state webview에서 발생한 이벤트
     * @param result webview 이벤트의 결과
     */
    void onEvent(WebViewState state, WebViewResult result);
}
