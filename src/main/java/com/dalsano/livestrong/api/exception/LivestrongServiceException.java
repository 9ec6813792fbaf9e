/*
 * Service error that carries a string code, "-1" unless one is given. getException maps known
 * codes to subclasses so callers can catch those cases by type.
 */
package com.dalsano.livestrong.api.exception;

public class LivestrongServiceException extends Exception {

	private static final long serialVersionUID = 7490285432773972452L;
	private String code = "-1";

	public LivestrongServiceException(String detailMessage) {
		super(detailMessage);
	}

	public LivestrongServiceException(String code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}

	/**
	 * Codes "3" and "5" map to TokenExpiredException, "2613" to ShortcutAlreadyTakenException;
	 * anything else, including null, gives this base type.
	 */
	public static LivestrongServiceException getException(String code, String detailMessage) {
		LivestrongServiceException  exception;

		if ("3".equals(code) || "5".equals(code)) {
			exception = new TokenExpiredException(code, detailMessage);
		} else if ("2613".equals(code)) {
			exception = new ShortcutAlreadyTakenException(code, detailMessage);
		} else {
			exception = new LivestrongServiceException(code, detailMessage);
		}

		return exception;
	}

	/**
	 * A code that is not a decimal integer throws NumberFormatException here.
	 */
	public int getCode() {
		return Integer.valueOf(code);
	}
}
