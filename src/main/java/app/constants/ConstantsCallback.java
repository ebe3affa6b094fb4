/*
 * Adapts a two-argument callback into a four-argument listener. It takes a channel result and a
 * JSON response, splits the response into an error code, an error message and a result object, and
 * forwards all of them to the wrapped listener.
 */
package app.constants;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import zalvovan.session.ChannelResult;

import org.json.JSONObject;

final class ConstantsCallback extends Lambda<Unit> implements Function2<Object, Object, Unit> {
    final Function4<ChannelResult, Integer, String, JSONObject, Unit> listener;

    ConstantsCallback(Function4<? super ChannelResult, ? super Integer, ? super String, ? super JSONObject, Unit> listener) {
        // The 2 is the lambda's arity, matching the two parameters of invoke.
        super(2);
        this.listener = (Function4<ChannelResult, Integer, String, JSONObject, Unit>) listener;
    }

    @Override
    public Unit invoke(Object result, Object response) {
        // A wrong argument type fails here with ClassCastException before any field is read.
        invoke((ChannelResult) result, (JSONObject) response);
        return Unit.INSTANCE;
    }

    public final void invoke(ChannelResult result, JSONObject response) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(response, "response");
        // optInt yields 0 when errorCode is absent or not numeric, so a missing code reads as 0.
        int errorCode = response.optInt("errorCode");
        String errorMessage = response.optString("errorMessage");
        JSONObject resultData = response.optJSONObject("resultData");
        // A missing or non-object resultData becomes an empty object, so the listener never
        // receives null.
        if (resultData == null) {
            resultData = new JSONObject();
        }
        Intrinsics.checkNotNullExpressionValue(errorMessage, "errorMessage");
        this.listener.invoke(result, Integer.valueOf(errorCode), errorMessage, resultData);
    }
}
