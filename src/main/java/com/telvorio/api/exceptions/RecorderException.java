/*
 * Checked recorder failure, built from a message alone or from a message plus a cause.
 */
package com.telvorio.api.exceptions;

/**
 * Exception in recorder.
 */
public class RecorderException extends Exception {

	private static final long serialVersionUID = -6431958960798142292L;

	public RecorderException(final String message) {
		super(message);
	}

	/**
	 * Keeps the triggering throwable so its stack trace is reported with this one.
	 */
	public RecorderException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
