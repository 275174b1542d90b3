/*
 * Checked failure for parsing that holds only a message, so callers must catch or declare it.
 */
package com.telvorio.api.exceptions;

/**
 * Thrown when parsing fails.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = -2403757409866452876L;

	public ParseException(final String message) {
		super(message);
	}

}
