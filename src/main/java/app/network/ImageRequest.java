/*
 * Volley image request used by HttpRequest.loadBitmap; it decodes the response body into an
 * ARGB_8888 Bitmap.
 */
package app.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Passes the given map as headers through getHeaders() and always reports HIGH priority, whatever the
 * caller used.
 */
public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

    private static final String TAG = ImageRequest.class.getName();
    private Map<String, String> params;

    public ImageRequest(String url, Map<String, String> params, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        // A maximum width and height of 0 keep the decoded bitmap at its original size.
        super(url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return params;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.HIGH;
    }
}
