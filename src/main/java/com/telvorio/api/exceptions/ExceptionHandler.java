package com.telvorio.api.exceptions;

/**
 * Exception wrapper.
 */
public interface ExceptionHandler {

	/**
	 * @return an exception
	 */
	public RuntimeException getException();

	/**
	 * @param exception
	 *            the exception to save
	 */
	public void setException(RuntimeException exception);
}
