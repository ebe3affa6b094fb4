/*
 * Keeps a per-player record of when each promotion was shown. The record is a nested JSON object,
 * saved through PromotionPreference, that maps location to id to seq to an array of posting times.
 * updateHistory first removes the seqs whose end date plus HISTORY_KEEP_PERIOD has passed. It then
 * appends currentTime for each promotion under its location and an id chosen by exposure type, and
 * saves the result. migrateHistory moves two older layouts (an id mapped to seq and dates) into
 * this one, fetching all promotions to learn each seq's location. Every method shares one
 * preference store, which is created lazily on first use.
 */
package com.zalvovan.uiview.contents.internal.promotion;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import params.ExtraParams;

import app.auth.SessionManager;

import zalvovan.session.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;

/**
 * Promotion 게시 이력에 대한 로직을 관리하는 클래스
 */
public final class PromotionHistoryManager {
    static final String TAG = PromotionHistoryManager.class.getName();

    /**
     * This grace period is added to a promotion's end date before its history is pruned; it uses
     * the same units as currentTime and the stored end dates. With end date E, entries are kept
     * while currentTime <= E + HISTORY_KEEP_PERIOD.
     */
    private static final long HISTORY_KEEP_PERIOD = 2592000000L;

    public static final PromotionHistoryManager INSTANCE = new PromotionHistoryManager();

    /**
     * Built once by PromotionPreferenceProvider on the first getPromotionPreference call, so an
     * application context must exist by then.
     */
    private static final Lazy promotionPreference = LazyKt.lazy(PromotionPreferenceProvider.INSTANCE);

    private PromotionHistoryManager() { }

    final PromotionPreference getPromotionPreference() {
        return (PromotionPreference) promotionPreference.getValue();
    }

    final String getPlayerId() {
        SessionManager sessionManager = SessionManager.getInstance();
        String playerId = sessionManager.getPlayerId();
        // A null player id becomes "", so history and end dates are then read and saved under an
        // empty player id.
        if (playerId == null) {
            return "";
        }
        return playerId;
    }

    /**
     * 주어진 history에 홍보가 게시되었음을 추가
     */
    private final void addHistory(JSONObject history, String location, String id, String seq, long postingDate) {
        // Wraps a single time in a one-element array so both overloads share the merge logic.
        JSONArray dates = new JSONArray();
        dates.put(postingDate);
        addHistory(history, location, id, seq, dates);
    }

    /**
     * 주어진 history 에 홍보가 게시되었음을 추가
     */
    private final void addHistory(JSONObject history, String location, String id, String seq, JSONArray additionalDates) {
        try {
            // Creates any missing level of location, id and seq, and appends to an existing array
            // rather than replacing it. Adding ("1","P","5",t) to {} gives {"1":{"P":{"5":[t]}}},
            // and repeating the call gives [t,t].
            if (!history.has(location)) {
                history.put(location, new JSONObject());
            }

            JSONObject historyLocation = history.optJSONObject(location);
            Intrinsics.checkNotNull(historyLocation);
            if (!historyLocation.has(id)) {
                historyLocation.put(id, new JSONObject());
            }

            JSONObject historyId = historyLocation.optJSONObject(id);
            if (!historyId.has(seq)) {
                historyId.put(seq, new JSONArray());
            }

            JSONArray postingDates = historyId.optJSONArray(seq);
            Intrinsics.checkNotNull(postingDates);
            int additionalDatesLength = additionalDates.length();
            for (int i = 0; i < additionalDatesLength; i++) {
                // optLong gives 0 for any element that is not a number, so such entries are copied
                // as 0.
                postingDates.put(additionalDates.optLong(i));
            }
        } catch (Throwable e) {
            // Rethrows a JSONException from put unchanged, without declaring it.
            throw sneakyThrow(e);
        }
    }

    /**
     * 만료된 history 삭제
     */
    private final void removeExpiredHistory(JSONObject webViewHistory, List<PromotionData> promotionList, long currentTime) {
        try {
            Logger2.logDebug(TAG, "removeExpiredHistory");

            // Obtain seq and endDate
            JSONObject webViewEndDates = getPromotionPreference().getEndDate(getPlayerId());
            Iterator<PromotionData> iterator = promotionList.iterator();
            while (iterator.hasNext()) {
                PromotionData promotionData = iterator.next();
                webViewEndDates.put(String.valueOf(promotionData.getSeq()), promotionData.getEndDate());
            }

            // Remove seq of expired events from webViewHistory
            Iterator<String> seqs = webViewEndDates.keys();
            Intrinsics.checkNotNullExpressionValue(seqs, "seqs");
            while (seqs.hasNext()) {
                String seq = seqs.next();
                // A missing or non-numeric end date reads as 0, so that seq is pruned as soon as
                // currentTime exceeds HISTORY_KEEP_PERIOD.
                long endDate = webViewEndDates.optLong(seq);
                // An expired seq is removed from every location and id.
                if (currentTime > endDate + HISTORY_KEEP_PERIOD) {
                    Iterator<String> locations = webViewHistory.keys();
                    Intrinsics.checkNotNullExpressionValue(locations, "webViewHistory.keys()");
                    while (locations.hasNext()) {
                        String location = locations.next();
                        JSONObject locationHistory = webViewHistory.optJSONObject(location);

                        if (locationHistory != null) {
                            Iterator<String> ids = locationHistory.keys();
                            Intrinsics.checkNotNullExpressionValue(ids, "locationHistory.keys()");
                            while (ids.hasNext()) {
                                String id = ids.next();
                                JSONObject historyMember = locationHistory.optJSONObject(id);

                                if (historyMember != null) {
                                    // Only the seq key is removed, so any location or id objects
                                    // left empty stay in the history.
                                    historyMember.remove(seq);
                                }
                            }
                        }
                    }

                    // Drops the seq from the end-date object as well, so the saved copy stops
                    // tracking it.
                    seqs.remove();
                    Logger2.logDebug(TAG, "removed " + seq);
                }

            }


            // Both objects are saved even when nothing expired, which also persists the end dates
            // merged from promotionList.
            getPromotionPreference().setHistory(getPlayerId(), webViewHistory);
            getPromotionPreference().setEndDate(getPlayerId(), webViewEndDates);

            Logger2.logDebug(TAG, "removeExpiredHistory complete webViewEndDates : " + webViewEndDates);
            Logger2.logDebug(TAG, "removeExpiredHistory complete webViewHistorys : " + webViewHistory);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 이전 형식(oldHistory1, oldHistory2)의 게시 이력을 현재 형식의 history 로 옮김
     */
    public final void migrateHistory() {
        Logger2.logDebug(TAG, "migrateHistory");

        final JSONObject oldHistory1 = getPromotionPreference().getOldHistory1(getPlayerId());
        final JSONObject oldHistory2 = getPromotionPreference().getOldHistory2(getPlayerId());

        // With neither old layout present, the method returns without making the network request.
        if (oldHistory1.length() == 0 && oldHistory2.length() == 0) {
            Logger2.logDebug(TAG, "oldHistory not exist");
            return;
        }

        Logger2.logDebug(TAG, "oldHistory1 : " + oldHistory1);
        Logger2.logDebug(TAG, "oldHistory2 : " + oldHistory2);

        // The current history is read before the request, and migrated entries are appended to it,
        // so records already in the current layout are kept.
        final JSONObject history = getPromotionPreference().getHistory(getPlayerId());

        PromotionNetwork.INSTANCE.requestAllPromotion((result, msg) -> {
            try {
                Intrinsics.checkNotNullParameter(result, "result");
                // On a failed request or an unparseable list, the method returns before
                // removeOldHistory, so the old records stay for a later attempt.
                if (!result.isSuccess()) {
                    Logger2.logWarning(TAG, "!result.isSuccess");
                    return Unit.INSTANCE;
                }

                String msgStr =  msg != null
                        ? msg
                        : "";
                List<PromotionData> promotionDataList = PromotionData.Companion.parseList(msgStr);
                if (promotionDataList == null) {
                    Logger2.logWarning(TAG, "promotionList == null");
                    return Unit.INSTANCE;
                }

                // Map seq - location for old data migration
                HashMap seqLocation = new HashMap();
                for (PromotionData promotionData : promotionDataList) {
                    String seq = String.valueOf(promotionData.getSeq());
                    String location = String.valueOf(promotionData.getLocation());
                    seqLocation.put(seq, location);
                }

                // Add oldHistory1 of current user to oldHistory2
                if (oldHistory1.length() != 0) {
                    // The first old layout holds only the current player's seq-to-dates map.
                    // Filing it under the player id in the second layout lets one loop handle
                    // both, and it replaces any entry already stored for that id.
                    oldHistory2.put(INSTANCE.getPlayerId(), oldHistory1);
                }
                Iterator<String> ids = oldHistory2.keys();
                Intrinsics.checkNotNullExpressionValue(ids, "oldHistory2.keys()");
                // Migrate events history of all users
                while (ids.hasNext()) {
                    String id = ids.next();
                    JSONObject oldIdHistory = oldHistory2.optJSONObject(id);

                    Iterator<String> seqs = oldIdHistory.keys();
                    Intrinsics.checkNotNullExpressionValue(seqs, "oldIdHistory.keys()");
                    while (seqs.hasNext()) {
                        String seq = seqs.next();
                        JSONArray postingDates = oldIdHistory.optJSONArray(seq);
                        if (postingDates == null) {
                            continue;
                        }
                        String location = (String) seqLocation.get(seq);
                        // Seqs with no location among the current promotions are not carried over,
                        // and their old records are still removed afterwards.
                        if (location == null) {
                            continue;
                        }
                        // Mapping seq-location
                        Intrinsics.checkNotNullExpressionValue(location, "seqLocationMap[seq]\n    \u2026              ?: continue");
                        addHistory(history, location, id, seq, postingDates);
                    }
                }
                PromotionHistoryManager promotionHistoryManager = PromotionHistoryManager.INSTANCE;
                Logger2.logDebug(TAG, "history migrated : " + history);
                // The new history is saved before the old records are removed, so a failure in
                // setHistory throws before any old data is deleted.
                promotionHistoryManager.getPromotionPreference().setHistory(promotionHistoryManager.getPlayerId(), history);
                getPromotionPreference().removeOldHistory(promotionHistoryManager.getPlayerId());
                return Unit.INSTANCE;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });

     }

    /**
     * 홍보게시 이력 추가
     */
    public final void updateHistory(JSONObject webViewHistory, List<PromotionData> promotionList, long currentTime) {
        Intrinsics.checkNotNullParameter(webViewHistory, "webViewHistory");
        Intrinsics.checkNotNullParameter(promotionList, "promotionList");
        Logger2.logDebug(TAG, "updateHistory");
        // Pruning runs first, so the new times are added to a history that no longer holds expired
        // seqs; it also saves both objects.
        removeExpiredHistory(webViewHistory, promotionList, currentTime);

        String characterId = ExtraParams.getInstance().getValue("NMCharacterID");
        // Exposure type "PID" selects the player id and "CID" selects the character id taken from
        // "NMCharacterID".
        HashMap idsByExposureType =
                MapsKt.hashMapOf(
                        TuplesKt.to("PID", getPlayerId()),
                        TuplesKt.to("CID", characterId));

        for (PromotionData promotionData : promotionList) {
            String location = String.valueOf(promotionData.getLocation());
            String seq = String.valueOf(promotionData.getSeq());
            String id = (String) idsByExposureType.get(promotionData.getExposureType());
            // Any other exposure type, or a "CID" promotion when no character id is set, is
            // skipped and not recorded.
            if (id == null || id.length() == 0) {
                continue;
            }

            // Every call appends one currentTime for each promotion, so two calls at the same time
            // record two entries.
            addHistory(webViewHistory, location, id, seq, currentTime);
        }

        getPromotionPreference().setHistory(getPlayerId(), webViewHistory);
        Logger2.logDebug(TAG, "webViewHistory updated : \n" + webViewHistory);
    }

    // 검사 예외(JSONException 등)를 선언 없이 그대로 다시 던짐
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original Throwable propagates
        // unchanged; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

}
