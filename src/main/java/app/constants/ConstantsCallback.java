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

    ConstantsCallback(Function4<? super ChannelResult, ? super Integer, ? super String, ? super JSONObject, Unit> function4) {
        super(2);
        this.listener = (Function4<ChannelResult, Integer, String, JSONObject, Unit>) function4;
    }

    @Override
    public Unit invoke(Object obj, Object obj2) {
        ChannelResult channelResult = (ChannelResult) obj;
        invoke(channelResult, (JSONObject) obj2);
        return Unit.INSTANCE;
    }

    public final void invoke(ChannelResult channelResult, JSONObject jSONObject) {
        Intrinsics.checkNotNullParameter(channelResult, "result");
        Intrinsics.checkNotNullParameter(jSONObject, "response");
        // A missing errorCode gives 0 and a missing errorMessage gives an empty string, so callers
        // cannot tell absence from those values.
        int iOptInt = jSONObject.optInt("errorCode");
        String strOptString = jSONObject.optString("errorMessage");
        JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("resultData");
        // A missing or non-object resultData becomes an empty object, so the listener never
        // receives null data.
        if (jSONObjectOptJSONObject == null) {
            jSONObjectOptJSONObject = new JSONObject();
        }
        Function4<ChannelResult, Integer, String, JSONObject, Unit> function4 = this.listener;
        Integer numValueOf = Integer.valueOf(iOptInt);
        Intrinsics.checkNotNullExpressionValue(strOptString, "errorMessage");
        function4.invoke(channelResult, numValueOf, strOptString, jSONObjectOptJSONObject);
    }
}
