/*
 * Contract for holders that store and hand back a RuntimeException.
 */
package com.telvorio.candidate.interfaces;

public interface ExceptionHandler {

    public void setException(RuntimeException exception);
    public RuntimeException getException();

}
