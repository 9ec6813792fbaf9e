/*
 * Service error that getException builds for codes 3 and 5, catchable apart from others.
 */
package com.dalsano.livestrong.api.exception;

public class TokenExpiredException extends LivestrongServiceException {

	private static final long serialVersionUID = 3571337378852400763L;

	public TokenExpiredException(String code, String detailMessage) {
		super(code, detailMessage);
	}

}
