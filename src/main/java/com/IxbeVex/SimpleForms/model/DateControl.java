/*
 * Keeps two process-wide offsets for converting between the device clock and the server clock: the
 * default zone's raw UTC offset, without daylight saving, and the measured skew. SetServerTime
 * must run first; until then both are zero and every conversion returns the same instant.
 */
package com.IxbeVex.SimpleForms.model;

import java.util.Calendar;
import java.util.Date;

/**
 * Working with time
 */
public class DateControl {
    private static long delta = 0;
    private static long zoneDelta = 0;

    /**
     * This method calculates the difference between the server time and the device time.
     */
    public static void SetServerTime(Date serverTime, Date deviceTime) {
        zoneDelta = Calendar.getInstance().getTimeZone().getRawOffset();
        // E.g. offset 3 h, server 12:00, device 15:05: delta = 15:05 − 15:00 = 5 min, and
        // getServerTime at 15:05 gives 15:05 − 3 h − 5 min = 12:00.
        delta = deviceTime.getTime() - (serverTime.getTime() + zoneDelta);
    }

    public static void SetServerTime(Date serverTime) {
        SetServerTime(serverTime, new Date());
    }

    public static Date TimeToServerTime(Date time) {
        return new Date(time.getTime() - zoneDelta);
    }

    public static Date ServerTimeToTime(Date serverTime) {
        return new Date(serverTime.getTime() + zoneDelta);
    }

    public static Date ToLocalTime(Date serverTime) {
        return new Date(serverTime.getTime() + zoneDelta);
    }

    public static Date getServerTime() {
        Date dt = new Date();
        return new Date(dt.getTime() - zoneDelta - delta);
    }

    public static Date getLocalTime() {
        return ServerTimeToTime(getServerTime());
    }

}
