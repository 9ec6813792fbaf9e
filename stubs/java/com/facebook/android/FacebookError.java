// Stand-in for the old Facebook SDK's FacebookError: an error reported by Facebook.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	/**
	 * This is the only constructor; the SDK also builds one from a message, an error type and a
	 * code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
