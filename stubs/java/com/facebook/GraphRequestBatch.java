// Stand-in for the Facebook SDK's com.facebook.GraphRequestBatch (facebook-android-sdk is not served
// here): Graph requests run together off the calling thread; each request's callback is answered on
// the calling thread's looper (or, without one, on the worker).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {

    private final List<GraphRequest> requests = new ArrayList<>();
    private int timeoutMs = 0;

    public GraphRequestBatch() {
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    /** Connect and read timeout of each request, in milliseconds; 0 waits without limit. */
    public void setTimeout(int timeoutInMilliseconds) {
        if (timeoutInMilliseconds < 0) {
            throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
        }
        this.timeoutMs = timeoutInMilliseconds;
    }

    public void executeAsync() {
        final List<GraphRequest> batch = new ArrayList<>(requests);
        final int timeout = timeoutMs;
        final Looper looper = Looper.myLooper();
        Thread worker = new Thread(() -> {
            for (GraphRequest request : batch) {
                final GraphResponse response = request.execute(timeout);
                final GraphRequest.Callback callback = request.getCallback();
                if (callback == null) continue;
                if (looper != null) {
                    new Handler(looper).post(() -> callback.onCompleted(response));
                } else {
                    callback.onCompleted(response);
                }
            }
        }, "GraphRequestBatch");
        worker.start();
    }
}
