/*
 * Folds the hour and minute of an instant, in the device's default time zone, into one number.
 */
package com.renbenix.util;

import java.util.Calendar;

public class TimeUtil {

    /** Minute of the local day (0..1439) of the given time in milliseconds. */
    public static int getMuniteForDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // For example, 13:45 local time gives 825; seconds are dropped.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
}
