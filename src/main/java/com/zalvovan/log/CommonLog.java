package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.log.impl.CommonLogManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zalvovan.session.Logger2;

/**
 * Log Common 모듈에 대한 접근을 함
 */
public class CommonLog {

    /**
     * CommonLog Element를 생성하고 결과값을 전달하기 위한 콜백 함수
     */
    public interface ElementListener {
        /**
         * 생성된 CommonLog Element를 전달
         *
         * @param elements json string으로 변환된 key(String) : value(String)의 entry 목록
         */
        void onGetElements(String elements);
    }

    /**
     * CommonLog Element가 업데이트 되면 호출하는 콜백함수
     */
    public interface CommonLogEventListener {

        /**
         * {@link CommonLog} Element가 업데이트 되면 호출됨
         */
        void onUpdated();
    }

    /**
     * Set common log event listener
     *
     * @param listener CommonLogEventListener
     */
    public static void setCommonLogEventListener(CommonLogEventListener listener) {
        // The call is traced before delegating, so a null listener is still recorded and is passed
        // on unchanged.
        Logger2.logCalled("void CommonLog.setCommonLogEventListener()",
                String.format(Locale.US,
                        "Parameters\n" +
                                "commonLogEventListener : %s", listener));
        CommonLogManager.getInstance().setCommonLogEventListener(listener);
    }

    /**
     * 공통 로그 생성
     *
     * @param elementListener 공통 로그 생성 완료 후 결과를 전송할 {@link ElementListener} 객체
     */
    public static void getElements(final ElementListener elementListener) {
        Logger2.logCalled("void CommonLog.getElements()",
                String.format(Locale.US,
                        "Parameters\n" +
                                "elementListener : %s", elementListener));
        // The elements are delivered to elementListener, not returned from this method.
        CommonLogManager.getInstance().getElements(elementListener);
    }

    /**
     * 게임 로그 큐 추가
     *
     * @param logId      서버로 전달할 logId
     * @param logDetailId     서버로 전달할 logDetailId
     * @param pcSeq   pcSeq
     * @param logDes 적용할 logDes {@link Map}에 key는 반드시 String이어야 함(value가 다른 타입의 객체이어도 상관 없음)
     */
    public static void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> logDes) {
        // The same parameter text feeds both the call trace and the debug log, so it is formatted
        // once.
        String logDesc = String.format(Locale.US,
                "Parameters\n" +
                        "logID : %d\n" +
                        "logDetailID : %d\n" +
                        "pcSeq : %s\n" +
                        "logDes : %s", logId, logDetailId, pcSeq, logDes);
        Logger2.logCalled("void CommonLog.sendGameLog()", logDesc);
        Logger2.logDebug("CommonLog", logDesc);
        // An empty or null pcSeq is sent as "0" and a null logDes as an empty map, so the queue
        // never receives either as null. This goes to the impl LogManager, not to
        // com.zalvovan.log.LogManager.
        com.zalvovan.log.impl.LogManager.getInstance()
                .enqueueGameLog(logId, logDetailId, TextUtils.isEmpty(pcSeq) ? "0" : pcSeq, null == logDes ? new HashMap<String, Object>() : logDes);
    }
}
