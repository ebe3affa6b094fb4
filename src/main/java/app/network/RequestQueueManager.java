package app.network;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;

import r1.n_2;
import r1.o_2;
import r1.v_2;

import s1.m_2;

/**
 * Lazy-holder singleton: INSTANCE is created on the first getInstance call. Each key gets its
 * queue on first use, built with the Context current at that time, and later calls reuse it.
 */
public class RequestQueueManager {

    private final ConcurrentHashMap<String, o_2> requestQueues;

    public static class InstanceHolder {
        final static RequestQueueManager INSTANCE = new RequestQueueManager();
    }

    private RequestQueueManager() {
        this.requestQueues = new ConcurrentHashMap<>();

        v_2.b = SdkConfiguration.getInstance().isUseLog();
    }

    public static RequestQueueManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public <T> void add(n_2<T> request) {
        this.addToQueue(request, null);
    }

    /**
     * synchronized so two callers cannot both create a queue for one key, because get-then-put on
     * the map is not atomic. A null key uses "Default".
     */
    public synchronized <T> void addToQueue(n_2<T> request, String queueKey) {

        if (queueKey == null)
            queueKey = "Default";

        if (null == this.requestQueues.get(queueKey)) {
            Context context = ActivityManager2.getInstance().getContext();
            o_2 queue = m_2.a(context);
            this.requestQueues.put(queueKey, queue);
        }

        this.requestQueues.get(queueKey).a(request);
    }
}
