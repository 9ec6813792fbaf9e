/*
 * Service error that getException builds for code 2613, so callers can catch it by type.
 */
package com.dalsano.livestrong.api.exception;

public class ShortcutAlreadyTakenException  extends LivestrongServiceException {

	private static final long serialVersionUID = 3571337378852400763L;

	public ShortcutAlreadyTakenException(String code, String detailMessage) {
		super(code, detailMessage);
	}
}
