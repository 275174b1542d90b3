package com.telvorio.candidate.persist;

import java.sql.Date;
import java.text.DateFormat;

/**
 * One error record, stamped with the time it was created.
 */
public class GenericError {
    
    public final Date date;
    public final String errorType;
    public final String errorDetails;
    public final String exceptionMessage;
    public final Throwable error;
    
    public GenericError(String errorType, String errorDetails, Throwable error) {
        date = new Date(System.currentTimeMillis());
        this.errorType = errorType;
        this.errorDetails = errorDetails;
        this.error = error;
        // Empty when there is no throwable. It is null only if the throwable's getMessage returns
        // null.
        this.exceptionMessage = this.error != null ? this.error.getMessage() : "";
    }
    
    /**
     * Writes error information to a string buffer.
     * @param buffer Buffer the error information is appended to.
     * @param dateFormat DateFormat used to format the date of this error object.
     */
    public void writeToStringBuffer(StringBuffer buffer, DateFormat dateFormat) {
        // Layout: separator, date, "Error details: <type>", optional details and message lines,
        // then two blank lines.
        buffer.append("==================================\n");
        buffer.append(dateFormat.format(date));
        buffer.append("\n");
        buffer.append("Error details: ");
        buffer.append(this.errorType);
        buffer.append("\n");
        if (this.errorDetails != null) {
            buffer.append(this.errorDetails);
            buffer.append("\n");
        }
        // An empty message still appends an empty line.
        if (this.exceptionMessage != null) {
            buffer.append(this.exceptionMessage);
            buffer.append("\n");
        }
        buffer.append("\n");
        buffer.append("\n");
    }
}
