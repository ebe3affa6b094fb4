/*
 * Writes one session cookie into the shared WebView cookie store and flushes it to storage. The
 * value is URL-encoded first, and the url argument serves both as the cookie's URL and as its
 * domain attribute.
 */
package app.adid;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CookieHelper {
  private static boolean cookieInitialized = false;

  public static void setCookie(Context context, String url, String name, String value) {
    if (context == null) {
      Log.e("CookieHelper", "context is null");
      return;
    }

    if (!cookieInitialized) {
      init(context);
    }

    try {
      CookieManager cookieManager = CookieManager.getInstance();
      // Encoding stops separators in the value from breaking the cookie: "a b;c" becomes
      // "a+b%3Bc".
      String encodedValue = URLEncoder.encode(value, "UTF-8");
      String cookie = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", name, encodedValue, url);
      cookieManager.setCookie(url, cookie);
      cookieManager.flush();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void init(Context context) {
    if (cookieInitialized) {
      return;
    }

    cookieInitialized = true;
  }
}
