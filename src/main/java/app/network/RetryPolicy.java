/*
 * Volley retry policy that retries an HTTP error response only when its status code is in
 * retryStatusCodes. Errors with no response at all, such as timeouts, always go to the default
 * retry counting.
 */
package app.network;

import java.util.Set;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import zalvovan.session.Logger2;

public final class RetryPolicy extends DefaultRetryPolicy {
	private final Set<Integer> retryStatusCodes;

	public RetryPolicy(int timeoutMs, int retryCount, float backoff, Set<Integer> retryHttpStatusCode) {
		super(timeoutMs, retryCount, backoff);
		this.retryStatusCodes = retryHttpStatusCode;
	}

	// Default-argument constructor: when bit 8 of mask is set, only status 502 is retried.
	public RetryPolicy(int timeoutMs, int retryCount, float backoff, Set retryHttpStatusCode, int mask, DefaultConstructorMarker marker) {
		this(timeoutMs, retryCount, backoff, (mask & 8) != 0 ? SetsKt.setOf(Integer.valueOf(502)) : retryHttpStatusCode);
	}

	@Override
	public void retry(VolleyError error) throws VolleyError {

		Logger2.logWarning(RetryPolicy.class.getName(),
				"retry : " + ((error.networkResponse != null) ? Integer.valueOf(error.networkResponse.statusCode) : null));
		NetworkResponse response = error.networkResponse;

		Unit handled;
		if(response != null) {

			// E.g. with the set {502}, a 503 response is rethrown at once and ends the request; a
			// 502 goes to super.retry, which counts the attempt and grows the timeout by backoff.
			if(!this.retryStatusCodes.contains(Integer.valueOf(response.statusCode))) {
				throw error;
			}

			super.retry(error);
			handled = Unit.INSTANCE;
		} else {
			handled = null;
		}

		// handled is null only when there was no response, so super.retry runs once on each path.
		if(handled == null) {
			super.retry(error);
		}

	}
}
