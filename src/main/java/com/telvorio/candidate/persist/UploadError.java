/*
 * Builds a GenericError from an upload failure code, message and reason, without a Throwable.
 */
package com.telvorio.candidate.persist;

public class UploadError extends GenericError {
    public UploadError(int errorCode, String message, String reason) {
        super("Upload Error (" + errorCode + ")",
              "Message: " + message + "\n\nReason: " + reason, null);
    }
}
