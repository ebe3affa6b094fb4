/*
 * Singleton that keeps one Volley RequestQueue per key, each created on first use with the context
 * from ActivityManager2. add always uses the "Default" queue.
 */
package app.network;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    private final ConcurrentHashMap<String, RequestQueue> requestQueues;

    public static class InstanceHolder {
        /**
         * Created on first getInstance call; class initialisation makes that single construction
         * thread-safe.
         */
        final static RequestQueueManager INSTANCE = new RequestQueueManager();
    }

    private RequestQueueManager() {
        this.requestQueues = new ConcurrentHashMap<>();

        // Volley's debug logging follows the SDK log setting, read once here.
        VolleyLog.DEBUG = SdkConfiguration.getInstance().isUseLog();
    }

    public static RequestQueueManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public <T> void add(Request<T> request) {
        this.addToQueue(request, null);
    }

    /**
     * Synchronized so two threads cannot both create a queue for the same key; a null key means
     * "Default".
     */
    public synchronized <T> void addToQueue(Request<T> request, String queueKey) {

        if (queueKey == null)
            queueKey = "Default";

        if (null == this.requestQueues.get(queueKey)) {
            // The first request for each key needs a context to build its queue.
            Context context = ActivityManager2.getInstance().getContext();
            RequestQueue queue = Volley.newRequestQueue(context);
            this.requestQueues.put(queueKey, queue);
        }

        this.requestQueues.get(queueKey).add(request);
    }
}
