// Stand-in for the old Facebook SDK's DialogError: a failure of the sign-in dialog.
package com.facebook.android;

public class DialogError extends Throwable {
	/**
	 * Takes only the message; the SDK's DialogError also carries an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
