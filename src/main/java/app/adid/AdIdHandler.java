/*
 * Runs a blocking advertising-ID lookup on the thread of whatever looper the handler is built
 * with, then hands the result to a callback. Any message starts one lookup. Lookup failures are
 * caught, so the callback still fires, with an empty id and a tracking limit of false.
 */
package app.adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdIdHandler extends Handler {
    Context context;
    AdIdCallback callback;

    public AdIdHandler(Looper looper, Context context,
                       AdIdCallback callback) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Stays null when any of the caught exceptions is thrown, and that selects the empty
        // defaults below.
        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks, and it runs on the handler's looper thread, so the callback below
            // also runs on that thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        if (callback != null) {
            // These defaults are reported when the lookup failed: an empty id and a limit of
            // false.
            String adId = new String();
            boolean limitAdTracking = false;
            if(adInfo != null) {
                adId = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            }
            callback.onAdIdReceived(adId, limitAdTracking);
        }
    }

    public interface AdIdCallback {
        void onAdIdReceived(String adId, boolean limitAdTracking);
    }
}
