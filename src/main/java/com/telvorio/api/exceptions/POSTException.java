package com.telvorio.api.exceptions;

/**
 * Thrown in case of HTTP error on API post
 */
public class POSTException extends Exception {

	private static final long serialVersionUID = 7181911783072898973L;

	/**
	 * @return extended error message
	 */
	public String getExtendedError() {
		return this.extendedError;
	}

	private final int statusCode;
	private final String extendedError;

	/**
	 * Constructor with HTTP code, response message and extended error message
	 * 
	 * @param statusCode
	 *            HTTP error code
	 * @param clientMessage
	 *            response message
	 * @param serverError
	 *            extended error message
	 */
	public POSTException(final int statusCode, final String clientMessage,
			final String serverError) {
		// The base message holds only the client text; getMessage adds the status.
		super(clientMessage);

		this.statusCode = statusCode;
		this.extendedError = serverError;
	}

	/**
	 * @return HTTP error code
	 */
	public int getCode() {
		return this.statusCode;
	}

	/**
	 * Override method to add status code and extended error message to default class representation.
	 */
	@Override
	public String getMessage() {
		// Puts the status and extended error before the client message, so 500, "db down",
		// "failed" gives "HTTP 500: db down : failed"; a null part prints as "null".
		return "HTTP " + this.statusCode + ": " + this.extendedError + " : "
				+ super.getMessage();
	}

}
