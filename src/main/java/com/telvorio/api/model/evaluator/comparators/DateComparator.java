/*
 * A base comparator that orders items newest first by a date supplied by a subclass. A missing
 * date becomes a fixed date in 1900, so it sorts last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.logging.Log;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public abstract class DateComparator<T> implements Comparator<T> {

    public static final String TAG = "DateComparator";

    static Date aLongTimeAgo;
    static {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so this sets January 1; the time of day stays as it was when
        // the class loaded.
        cal.set(1900, 0, 1);
        aLongTimeAgo = cal.getTime();
    }

    @Override
    public int compare(T lhs, T rhs) {
        Date lDate = getDate(lhs);
        Date rDate = getDate(rhs);
        if (lDate==null) { if (Log.isW)Log.w(TAG, "Comparator with null date... forcing to year 1900"); lDate = aLongTimeAgo; }
        if (rDate==null) { if (Log.isW)Log.w(TAG, "Comparator with null date... forcing to year 1900"); rDate = aLongTimeAgo; }
        // The arguments are reversed so later dates come first: a later lhs gives a negative
        // result.
        return rDate.compareTo(lDate);
    }

    protected abstract Date getDate(T item);

}
