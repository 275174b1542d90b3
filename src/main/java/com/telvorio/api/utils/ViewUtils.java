/*
 * Parses server timestamp strings and formats them as dates or times for display. The string-based
 * formatters all go through getDate, which tries a 'T'-separated pattern, then a space-separated
 * one, and throws a RuntimeException if both fail. Null strings yield an empty result instead. The
 * short-time helpers all end in the Date overload of makeTimeShort. Each method chooses its own
 * parse and format time zones.
 */
package com.telvorio.api.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * View Utilities for Android
 */
public class ViewUtils {

    /**
     * Parses the string as UTC, then formats date and time with the device's locale settings and
     * default time zone.
     */
    public static String makeDateTime(Context context, String serverDateTimeString) {
        if (serverDateTimeString == null) {
            return "";
        }
        String dateTimeString = "";
        Date date = getDate(context, serverDateTimeString);
        if (date != null) {
            long datetimeMS = date.getTime();
            dateTimeString = DateUtils.formatDateTime(context, datetimeMS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
        return dateTimeString;
    }

    /**
     * The device's short time format is used. Only isUtc switches its zone to UTC; otherwise the
     * default zone applies.
     */
    public static String makeTimeShort(Context context, Date serverDate, boolean isUtc) {
        String dateTimeString = "";
        if (serverDate == null) {
            return dateTimeString;
        }

        DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        if (isUtc) {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return df.format(serverDate);
    }

    public static String makeTimeShort(Context context, Date serverDate) {
        return makeTimeShort(context, serverDate, false);
    }

    /**
     * Parses the string as UTC but formats in the device zone, so the shown time is the local
     * equivalent of the server's UTC time.
     */
    public static String makeTimeShort(Context context, String serverDateTimeString) {
        if (serverDateTimeString == null) {
            return "";
        }

        Date date = getDate(serverDateTimeString, true);
        return makeTimeShort(context, date, false);
    }

    /**
     * Parsing and formatting both use the device zone, so the clock time written in the string is
     * shown unchanged.
     */
    public static String makeTimeShortNotUTC(Context context, String serverDateTimeString) {
        if (serverDateTimeString == null) {
            return "";
        }

        Date date = getDate(serverDateTimeString, false);
        return makeTimeShort(context, date, false);
    }

    /**
     * The value is milliseconds since the epoch, as java.util.Date expects.
     */
    public static String makeTimeShort(Context context, long unixEpocTime) {
        return makeTimeShort(context, new Date(unixEpocTime), false);
    }

    public static String makeDateNoYear(Context context, String serverDateTimeString) {
        if (serverDateTimeString == null) {
            return "";
        }
        String dateString = "";
        Date date = getDate(context, serverDateTimeString);
        if (date != null) {
            // Month abbreviation plus day, formatted in UTC, so the day matches the UTC calendar
            // day of the parsed instant.
            SimpleDateFormat df = new SimpleDateFormat("MMM d");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateString = df.format(date);
        }
        return dateString;
    }

    public static String makeDate(Context context, String serverDateTimeString) {
        if (serverDateTimeString == null) {
            return "";
        }
        String dateString = "";
        Date date = getDate(context, serverDateTimeString);
        if (date != null) {
            // Uses the user's system date-format setting when it is set. The empty case falls back
            // to the locale's medium format in the device zone. A set pattern is applied in UTC,
            // so the two branches can differ in zone.
            String strDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

            if (TextUtils.isEmpty(strDateFormat)) {
                DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);

                dateString = df.format(date);
            } else {
                SimpleDateFormat df = new SimpleDateFormat(strDateFormat);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateString = df.format(date);
            }
        }
        return dateString;
    }


    /**
     * The context is not used; parsing is always done as UTC.
     */
    public static Date getDate(Context context, String dateTimeString) {
        return getDate(dateTimeString, true);
    }

    /**
     * SimpleDateFormat.parse needs only a matching prefix, so trailing text after the seconds
     * field is ignored. A string that fits neither pattern throws rather than returning null. Only
     * null input returns null.
     */
    public static Date getDate(String dateTimeString, boolean isUtc) {
        if (dateTimeString == null) {
            return null;
        }
        Date date = null;
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            if (isUtc) {
                sdfInput.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            date = sdfInput.parse(dateTimeString);
        } catch (ParseException e) {
            // Fallback for timestamps that use a space instead of 'T' between date and time.
            sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if (isUtc) {
                    sdfInput.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                date = sdfInput.parse(dateTimeString);

            } catch (ParseException pe) {
                throw new RuntimeException("Cannot parse date.");
            }
        }
        return date;
    }


}
