/*
 * Supplies dates to DateComparator by parsing strings in yyyy-MM-dd'T'HH:mm:ss form as UTC. A null
 * string or the literal text "null" becomes a null date, which the parent sorts last.
 */
package com.telvorio.api.model.evaluator.comparators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateStringComparator<T> extends DateComparator<T> {

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    protected Date getDate(T t) {
        Date date;
        final String dateStr = getDateString(t);
        // The literal text "null", as it may arrive from JSON, counts as a missing date, the same
        // as a real null.
        if(dateStr != null && !"null".equals(dateStr)){
            try {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(dateStr);
            } catch (ParseException e) {
                // A malformed string throws a RuntimeException, which ends the whole sort instead
                // of ranking that one item.
                throw new RuntimeException("Cannot parse due date.");
            }
        }
        else {
            date = null;
        }
        return date;
    }

  protected abstract String getDateString(T item);

}
