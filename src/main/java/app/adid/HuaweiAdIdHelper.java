package app.adid;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Method;

import zalvovan.session.Logger2;

/**
 * Reads the Huawei OAID through HMS's AdvertisingIdClient. HMS is optional, so its classes are
 * reached by name; SdkUtils calls this only when they are present.
 */
public class HuaweiAdIdHelper {

    public interface HuaweiAdIdCallback {
        void onReceived(String id);
    }

    private HuaweiAdIdHelper() {}

    /**
     * The lookup blocks, so it runs on its own thread; the callback fires there, with "" when the
     * lookup fails.
     */
    public static void fetch(final Context context, final HuaweiAdIdCallback callback) {
        final HandlerThread thread = new HandlerThread("getHuaweiAdIdThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    Class<?> client = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient");
                    Method getInfo = client.getMethod("getAdvertisingIdInfo", Context.class);
                    Object info = getInfo.invoke(null, context);
                    if (info != null) {
                        Object value = info.getClass().getMethod("getId").invoke(info);
                        if (value != null) {
                            id = value.toString();
                        }
                    }
                } catch (Exception e) {
                    Logger2.logWarning("HuaweiAdIdHelper", "OAID lookup failed : " + e);
                }
                if (callback != null) {
                    callback.onReceived(id);
                }
                thread.quit();
            }
        });
    }
}
