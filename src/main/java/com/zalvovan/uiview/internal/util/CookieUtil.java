/*
 * Writes cookies into the WebView CookieManager, either for one domain or for a fixed list of
 * portal domains plus any extra domains from an app string-array resource. It also tells whether a
 * URL's host belongs to those domains. A map of values becomes one cookie per entry, then an
 * NS_Lang cookie holding the default locale, then a flush through sync. A null value clears its
 * cookie by writing an empty value with an expiry that has already passed.
 */
package com.zalvovan.uiview.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.CookieManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import zalvovan.session.Logger2;

import app.adid.SdkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CookieUtil {

    private static final String TAG = CookieUtil.class.getName();

    public static final CookieUtil INSTANCE = new CookieUtil();

    private CookieUtil() {
    }

    /**
     * Builds one cookie with path "/" and the given domain, URL-encoding the value as UTF-8. A
     * non-null value is marked sessionOnly.
     */
    private void setCookie(String domain, String key, String value) {
        String cookie = null;

        // part after "://", or the whole string when there is none
        domain = StringsKt.substringAfter(domain, "://", domain);

        try {
            if (value == null) {
                Logger2.logDebug(TAG, key + " | value is null : remove cookie");
                cookie = String.format("%s=; path=/; domain=%s; expires=Sat, 1 Jan 2000 00:00:01 UTC", key, domain);
            } else {
                cookie = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, URLEncoder.encode(value, "UTF-8"), domain);
            }
        } catch (Exception e) {
            Logger2.logWarning(TAG, e.getMessage() + "\nkey : " + key + ", domain: " + domain);
        }
        // If building the string threw, cookie stays null and nothing is written for this key.
        if (cookie != null)
            CookieManager.getInstance().setCookie(domain, cookie);
    }

    public final void setCookie(String domain, Map<String, String> values) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(values, "values");

        Iterator<Map.Entry<String, String>> iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            setCookie(domain, entry.getKey(), entry.getValue());
        }
        // This is written after the caller's entries, so it replaces any NS_Lang entry in values;
        // with default locale en_US the cookie is NS_Lang=en_US.
        setCookie(domain, "NS_Lang", Locale.getDefault().toString());
        sync();
    }

    public final void setCookie(String domain, Pair<String, String>... values) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(values, "values");

        // If keys repeat, mapOf keeps the last pair's value.
        setCookie(domain, MapsKt.mapOf(values));
    }

    public final void setZalvovanCookies(Context context, Map<String, String> values) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(values, "values");

        // Each domain gets every value, its own NS_Lang cookie and its own flush.
        for (String domain : getZalvovanDomains(context)) {
            setCookie(domain, values);
        }
    }

    /**
     * The domains that setZalvovanCookies writes to, in its order.
     */
    private List<String> getZalvovanDomains(Context context) {
        // Six fixed entries: each domain appears bare and also with a leading dot.
        List<String> domains = new ArrayList<>(Arrays.asList(
                "portal-one.example", ".portal-one.example",
                "portal-two.example", ".portal-two.example",
                "portal-three.example", ".portal-three.example"));

        // The manifest metadata gives a resource id. If no string array has that id,
        // NotFoundException is swallowed and only the fixed six domains remain.
        int domainId = SdkUtils.getMetaDataInt(context, "zalvovan.custom.domain");
        String[] domainArray = null;
        try {
            domainArray = context.getResources().getStringArray(domainId);
        } catch (Resources.NotFoundException ignored) {
        }

        if (domainArray == null)
            domainArray = new String[0];

        domains.addAll(Arrays.asList(domainArray));
        return domains;
    }

    /**
     * Whether the url's host is one of the domains that setZalvovanCookies writes to, or lies below
     * one of them.
     */
    public final boolean isZalvovanDomain(Context context, String url) {
        // A null URL, or one that parses without a host, is never a portal domain.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null)
            return false;

        for (String domain : getZalvovanDomains(context)) {
            // Strips any scheme and any leading dot. Because the suffix check needs the dot,
            // "a.portal-one.example" matches "portal-one.example" but "xportal-one.example" does
            // not.
            domain = StringsKt.removePrefix(StringsKt.substringAfter(domain, "://", domain), ".");
            if (host.equals(domain) || host.endsWith("." + domain))
                return true;
        }
        return false;
    }

    public final void sync() {
        try {
            // Persists the cookies to storage; a failure is only printed.
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
