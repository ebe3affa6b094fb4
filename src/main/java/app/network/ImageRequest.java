package app.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;

import r1.n_2;
import r1.p_2;

import s1.i_2;

/**
 * Passes the given map as headers through m() and always reports HIGH priority, whatever the
 * caller used.
 */
public class ImageRequest extends i_2 {

    private static final String TAG = ImageRequest.class.getName();
    private Map<String, String> params;

    public ImageRequest(String url, Map<String, String> params, p_2.b_2<Bitmap> listener, p_2.a_2 errorListener) {
        super(url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
        this.params = params;
    }

    @Override
    public Map<String, String> m() {
        return params;
    }

    @Override
    public n_2.c_2 t() {
        return n_2.c_2.HIGH;
    }
}
