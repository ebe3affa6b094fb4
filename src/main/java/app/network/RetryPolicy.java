package app.network;

import java.util.Set;

import g5.g_2;

import r1.e_2;
import r1.k_2;
import r1.u_2;

import zalvovan.session.Logger2;

import u4.t_2;

import v4.i0_2;

public final class RetryPolicy extends e_2 {
	private final Set<Integer> retryStatusCodes;

	public RetryPolicy(int timeoutMs, int retryCount, float backoff, Set<Integer> retryHttpStatusCode) {
		super(timeoutMs, retryCount, backoff);
		this.retryStatusCodes = retryHttpStatusCode;
	}

	// Default-argument constructor: when bit 8 of mask is set, only status 502 is retried.
	public RetryPolicy(int timeoutMs, int retryCount, float backoff, Set retryHttpStatusCode, int mask, g_2 marker) {
		this(timeoutMs, retryCount, backoff, (mask & 8) != 0 ? i0_2.a(Integer.valueOf(502)) : retryHttpStatusCode);
	}

	/**
	 * Errors with a response reach the base logic only when their status is in retryStatusCodes.
	 * Any other status is rethrown at once and ends retrying. Errors with no response always go to
	 * the base.
	 */
	@Override
	public void a(u_2 error) throws u_2 {

		Logger2.logWarning(RetryPolicy.class.getName(),
				"retry : " + ((error.a != null) ? Integer.valueOf(error.a.a) : null));
		k_2 response = error.a;

		t_2 handled;
		if(response != null) {

			if(!this.retryStatusCodes.contains(Integer.valueOf(response.a))) {
				throw error;
			}

			super.a(error);
			handled = t_2.a;
		} else {
			handled = null;
		}

		// handled is null only when there was no response, so super.a runs once on each path.
		if(handled == null) {
			super.a(error);
		}

	}
}
