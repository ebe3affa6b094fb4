/*
 * Attaches the big-picture and large-icon bitmaps named by a payload's fileUrl and largeIconUrl,
 * then calls a listener. Local paths are decoded synchronously with downsampling. http and https
 * URLs become Callables that run on this instance's cached thread pool. invokeAll waits at most 20
 * seconds for them, and the listener is then called from a pool thread. A failed load is logged
 * and leaves that bitmap unset, so the listener still runs. The download tasks write their results
 * into the shared payload from pool threads.
 */
package com.zalvovan.pushnotification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalvovan.pushnotification.PushNotificationPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ImageLoader {

    public static final Companion Companion = new Companion(null);
    final String TAG;
    private final ExecutorService executor;

    /**
     * Doubles the sample size while both halved dimensions, divided by the size, stay at least 400
     * tall and 1000 wide. For a 1600x4000 image the halves are 800x2000, the size goes 1, 2, 4 and
     * then stops at 200, so the image decodes to 400x1000. A 2000x500 image passes the first test,
     * but its half-width of 250 stops the loop, so it stays at 1.
     */
    private final int calculateInSampleSize(BitmapFactory.Options options) {
        Pair dimensions = TuplesKt.to(options.outHeight, options.outWidth);
        int height = ((Number) dimensions.component1()).intValue();
        int width = ((Number) dimensions.component2()).intValue();
        int inSampleSize = 1;
        if (height > 400 || width > 1000) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            
            while(halfHeight / inSampleSize >= 400 && halfWidth / inSampleSize >= 1000) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Connect and read are each limited to 15 seconds, and try-with-resources closes the stream.
     * An IOException, which includes a malformed URL, is printed and yields null. Data that cannot
     * be decoded also yields null from decodeStream.
     */
    final Bitmap downloadBitmap(String urlString) {
        Log.d(TAG, "downloadBitmap: " + urlString);
        Bitmap downloadedBitmap = null;

        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.connect();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                downloadedBitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return downloadedBitmap;
    }

    private final Bitmap loadBitmap(String filePath) {
        Log.d(TAG, "loadBitmap: " + filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outHeight and outWidth without allocating pixels. The second
        // pass decodes the image at the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = this.calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Local files are decoded on the calling thread before this method returns. Remote URLs are
     * only queued here.
     */
    public final void setImageBitmapFromPayload(
            final PushNotificationPayload payload,
            final Function0<Unit> listener) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        Intrinsics.checkNotNullParameter(listener, "listener");
        ArrayList tasks = new ArrayList();
        String fileUrl = payload.getFileUrl();
        boolean hasBigImage = fileUrl.length() > 0;
        if (hasBigImage) {
            // The scheme check ignores case. Anything other than http or https is treated as a
            // local file path.
            if (StringsKt.startsWith(fileUrl, "http://", true) || StringsKt.startsWith(fileUrl, "https://", true)) {
                tasks.add(new Task(fileUrl, payload));
            } else {
                Bitmap bigPicture = loadBitmap(fileUrl);
                if (bigPicture != null) {
                    payload.setImageBitmap(bigPicture);
                } else {
                    StringBuilder message = (new StringBuilder()).append("BigPictureBitmap load is fail : ");
                    Log.w(TAG, message.append(fileUrl).toString());
                }
            }
        }

        String largeIconUrl = payload.getLargeIconUrl();
        boolean hasLargeIcon = largeIconUrl.length() > 0;
        if (hasLargeIcon) {
            if (StringsKt.startsWith(largeIconUrl, "http://", true) || StringsKt.startsWith(largeIconUrl, "https://", true)) {
                tasks.add(new LargeIconTask(largeIconUrl, payload));
            } else {
                Bitmap largeIconBitmap = this.loadBitmap(largeIconUrl);
                if (largeIconBitmap != null) {
                    payload.setLargeIconBitmap(largeIconBitmap);
                } else {
                    StringBuilder message = (new StringBuilder()).append("LargeIconUrl load is fail : ");
                    Log.w(TAG, message.append(largeIconUrl).toString());
                }
            }
        }

        // With nothing to download, the listener runs at once on the calling thread.
        if (tasks.isEmpty()) {
            listener.invoke();
        } else {
            this.executor.execute(new Runnable() {

                @Override
                public final void run() {
                    try {
                        // invokeAll cancels tasks still running after 20 seconds. The listener is
                        // still called after a timeout, with only the finished bitmaps set. The
                        // wrapping Runnable holds one pool thread while the tasks run on others.
                        executor.invokeAll(tasks, 20000L, TimeUnit.MILLISECONDS);
                        listener.invoke();
                    } catch (InterruptedException e) {
                        // An interrupt is rethrown unchecked, so the listener is not called in
                        // that case.
                        throw ImageLoader.<RuntimeException>sneakyThrow(e);
                    }
                }
            });
        }

    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unwrapped. The
        // declared return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    public ImageLoader() {
        this.TAG = "ImageController";
        // Each ImageLoader owns its own cached pool, which creates threads as needed for the
        // wrapper and the download tasks.
        this.executor = Executors.newCachedThreadPool();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Downloads the large icon and stores it in the payload. On failure it only logs a warning,
     * leaving the icon unset.
     */
    final class LargeIconTask implements Callable<Unit> {
        private final String largeIconUrl;
        private final PushNotificationPayload payload;

        @Override
        public Unit call() {
            Bitmap bitmap = downloadBitmap(largeIconUrl);
            if (bitmap != null) {
                payload.setLargeIconBitmap(bitmap);
            } else {
                StringBuilder message = (new StringBuilder()).append("LargeIconUrl download is fail : ");
                Log.w(TAG, message.append(largeIconUrl).toString());
            }

            return Unit.INSTANCE;
        }

        LargeIconTask(String largeIconUrl, PushNotificationPayload payload) {
            this.largeIconUrl = largeIconUrl;
            this.payload = payload;
        }
    }

    /**
     * The big-picture counterpart of LargeIconTask: it fills imageBitmap instead of
     * largeIconBitmap.
     */
    final class Task implements Callable<Unit> {

        private final String bigPicUrl;
        private final PushNotificationPayload payload;

        @Override
        public Unit call() {
            Bitmap bitmap = downloadBitmap(this.bigPicUrl);
            if (bitmap != null) {
                payload.setImageBitmap(bitmap);
            } else {
                StringBuilder message = (new StringBuilder()).append("BigPictureBitmap download is fail : ");
                Log.w(TAG, message.append(bigPicUrl).toString());
            }

            return Unit.INSTANCE;
        }

        Task(String bigPicUrl, PushNotificationPayload payload) {
            this.bigPicUrl = bigPicUrl;
            this.payload = payload;
        }
    }
}
