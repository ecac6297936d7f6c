/*
 * Turns a Date into an ISO 8601 string with a colon offset, such as "+05:30", or "Z" at zero
 * offset.
 */
package com.galroto.ctf.orchestrate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrchestrateUtil {
    private static final DateFormat smDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Returns the formatted time given the Date object
     */
    public static String getFormattedTimeStamp(Date date) {
        // SimpleDateFormat is not thread-safe, so callers share the one formatter under this lock.
        synchronized (smDateFormatter) {
            return smDateFormatter.format(date);
        }
    }
}
