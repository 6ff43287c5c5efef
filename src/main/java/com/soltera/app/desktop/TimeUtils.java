package com.soltera.app.desktop;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Time helpers for the reports. Times are counted as UTC milliseconds, so a day is always
 * Globals.ONE_DAY_MILLIS long.
 */
public class TimeUtils {

    /**
     * Milliseconds of an ISO local date-time such as "2021-02-01T08:15:30" or "2021-02-01T00:00"
     * (LocalDateTime.toString() leaves out zero seconds).
     */
    public static long convertMilis(String dateTime) {
        return LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * True when value lies between from and to, both included.
     */
    public static boolean is_in_interval(long value, int from, int to) {
        return from <= value && value <= to;
    }
}
