// Stand-in for the Dropbox Android SDK v1: reads and writes the dates of DropboxAPI.Entry.modified.
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility
{
    private static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** Returns null when the date cannot be read. */
    public static Date parseDate(String date)
    {
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    static String formatDate(Date date)
    {
        return format().format(date);
    }
}
