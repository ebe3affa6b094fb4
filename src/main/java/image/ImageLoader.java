package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

/**
 * Decodes an image file off the main thread and hands the bitmap to the callback on the main
 * thread.
 */
public final class ImageLoader {

    public interface LoadCallback {
        /**
         * resultCode 0 with the bitmap, or -1 with null when the file cannot be decoded.
         */
        void onResult(int resultCode, Bitmap bitmap);
    }

    private ImageLoader() {
    }

    public static void load(Context context, final String filePath, final LoadCallback callback) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(bitmap != null ? 0 : -1, bitmap);
                    }
                });
            }
        }).start();
    }
}
