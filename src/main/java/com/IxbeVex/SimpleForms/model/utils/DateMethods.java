/*
 * Parses and formats dates with SimpleDateFormat in a few fixed patterns: day-first date or
 * date-time text for display, a server pattern with milliseconds and zone, and compact stamps for
 * today and now. Most methods build a fresh formatter per call in the device's default time zone
 * unless asked for UTC. The two static formatters are built once in UTC and shared. DateComparator
 * pairs a device time with a server time, checks whether they are within five minutes of each
 * other, and travels between components as a Parcelable. The two interval formatters turn
 * millisecond counts into short readable strings.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.IxbeVex.SimpleForms.model.TemplateScreen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateMethods {
    static SimpleDateFormat dateAndTimeFormatOnUTC;
    static SimpleDateFormat utcFullFormat;
    private static final String SIMPLE_DATE_FORMAT = "dd.MM.yyyy";
    private static final String SIMPLE_DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private static final String TIME_ZONE_CODE_UTC = "UTC";

    private static final String SERVER_TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
    private static final String LOCAL_CURRENT_TIME_FORMAT_PATTERN = "yyyy.MM.dd HH:mm:ss.SSS zzz";

    static {
        dateAndTimeFormatOnUTC = new SimpleDateFormat(SIMPLE_DATE_TIME_FORMAT, Locale.ENGLISH);
        dateAndTimeFormatOnUTC.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_CODE_UTC));
        dateAndTimeFormatOnUTC.setLenient(false);
		utcFullFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        utcFullFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_CODE_UTC));
        utcFullFormat.setLenient(false);

    }

    public static Date parseDate(String date, Boolean isOnlyDate) throws ParseException {
        // When isOnlyDate is false, the full date-time pattern applies, so a date without a time
        // part fails to parse.
        if (!isOnlyDate) {
            return parseDate(date);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.ENGLISH);
        // Non-lenient mode rejects out-of-range fields, such as day 32, instead of rolling them
        // into the next month. The input is trimmed first.
        dateFormat.setLenient(false);
        return dateFormat.parse(date.trim());
    }

    public static Date parseDate(String date) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SIMPLE_DATE_TIME_FORMAT, Locale.ENGLISH);
        dateFormat.setLenient(false);
        return dateFormat.parse(date.trim());
    }

    public static String printDate(Date date) {
        return printDate(date, false);
    }

    public static String printDate(Date date, Boolean isOnlyDate) {
        return printDate(date, isOnlyDate, false, Locale.ENGLISH);
    }

    public static String printDate(Date date, Boolean isOnlyDate, Boolean isUtc, Locale locale) {
        // Without isUtc, the formatter uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(isOnlyDate ? SIMPLE_DATE_FORMAT : SIMPLE_DATE_TIME_FORMAT, locale);
        if (isUtc) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_CODE_UTC));
        }
        dateFormat.setLenient(false);
        return dateFormat.format(date);
    }

    public static String printUtcDate(Date date) {
        return dateAndTimeFormatOnUTC.format(date);
    }

    public static String printFullUtcDate(Date date) {
        return utcFullFormat.format(date);
    }

	public static String GetToday() {
        // Eight digits, year then month then day with no separators, in the device time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        dateFormat.setLenient(false);
        return dateFormat.format(new Date());
    }

    public static String GetNow() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(LOCAL_CURRENT_TIME_FORMAT_PATTERN, Locale.ENGLISH);
        dateFormat.setLenient(false);
        return dateFormat.format(new Date());
    }

    public static DateComparator getComparatorDeviseAndServerTime() {
        // The server time comes back as epoch milliseconds and the device clock is read right
        // after it, so the comparator holds both instants as Dates.
        long serverTime = TemplateScreen.getAndParseServerTime();
        long deviceTime = System.currentTimeMillis();
        return DateComparator.getComparator(deviceTime, serverTime);
    }

    public interface CompareDateListener {
        void onCompareIsIncorrect(DateComparator comparator);
    }

    public static class DateComparator implements Parcelable {
        public static final Creator<DateComparator> CREATOR = new Creator<DateComparator>() {
            @Override
            public DateComparator createFromParcel(Parcel in) {
                return new DateComparator(in);
            }

            @Override
            public DateComparator[] newArray(int size) {
                return new DateComparator[size];
            }
        };

        /**
         * Five minutes in milliseconds. isCorrectLocalDate accepts a skew up to and including this
         * in either direction.
         */
        private final static long ALLOWABLE_DIFFERENCE = 300000;

        private Date localDate;

        private Date serverDate;

        /**
         * Instances come only from getComparator or the Parcel constructor.
         */
        private DateComparator() {
        }

        public Date getLocalDate() {
            return localDate;
        }

        public Date getServerDate() {
            return serverDate;
        }

        public String getLocalDateString() {
            return printDate(localDate);
        }

        public String getServerDateString() {
            return printDate(serverDate);
        }

        public static DateComparator getComparator(long local, long server) {
            DateComparator dateComparator = new DateComparator();
            dateComparator.localDate = new Date(local);
            dateComparator.serverDate = new Date(server);
            return dateComparator;
        }

        public boolean isCorrectLocalDate() {
            // abs makes the check symmetric: a device clock 299 seconds ahead or behind passes,
            // while 301 seconds fails.
            return Math.abs(localDate.getTime() - serverDate.getTime()) <= ALLOWABLE_DIFFERENCE;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // -1 marks a null date. The reading constructor expects the local time first and the
            // server time second, so both orders must stay the same.
            parcel.writeLong(localDate != null ? localDate.getTime() : -1L);
            parcel.writeLong(serverDate != null ? serverDate.getTime() : -1L);
        }

        private DateComparator(Parcel parcel) {
            long l = parcel.readLong();
            this.localDate = l == -1 ? null : new Date(l);
            l = parcel.readLong();
            this.serverDate = l == -1 ? null : new Date(l);
        }
    }

    public static Date parseServerTime(String timeString) {
        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_TIME_FORMAT_PATTERN, Locale.ENGLISH);
        // Falls back to the current time when the text does not match, after printing the stack
        // trace, so callers never get null.
        Date parsedDate = new Date();
        try {
            parsedDate = formatter.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    public static String convertToServerTime(long timeInMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_TIME_FORMAT_PATTERN, Locale.ENGLISH);
        // Formats in the device's default time zone, in the same pattern that parseServerTime
        // reads.
        return formatter.format(new Date(timeInMillis));
    }

    public static String getTimeZoneString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ZZZZZ", Locale.ENGLISH);
        simpleDateFormat.setLenient(false);
        return simpleDateFormat.format(new Date());
    }

    /**
     * Prints days, hours, minutes and seconds, starting at the largest non-zero unit. Example:
     * 90061005 ms gives "1d1h1m1.005s", with the remaining milliseconds padded to three digits. Under one
     * second, or negative, gives an empty string.
     */
    public static String formatInterval(long l) {
        final StringBuilder sb = new StringBuilder();
        long days = TimeUnit.MILLISECONDS.toDays(l);
        if (days > 0) {
            l -= TimeUnit.DAYS.toMillis(days);
            sb.append(days).append('d');
        }
        long hr = TimeUnit.MILLISECONDS.toHours(l);
        // Once a larger unit is printed, every smaller one follows even when it is zero, so
        // exactly one day, 86400000 ms, gives "1d0h0m0.000s".
        if (hr > 0 || days > 0) {
            l -= TimeUnit.HOURS.toMillis(hr);
            sb.append(hr).append('h');
        }
        long mn = TimeUnit.MILLISECONDS.toMinutes(l);
        if (mn > 0 || hr > 0 || days > 0) {
            l -= TimeUnit.MINUTES.toMillis(mn);
            sb.append(mn).append('m');
        }
        long sc = TimeUnit.MILLISECONDS.toSeconds(l);
        if (sc > 0 || mn > 0 || hr > 0 || days > 0) {
            l -= TimeUnit.SECONDS.toMillis(sc);
            sb.append(sc).append('.').append(String.format(Locale.ENGLISH, "%03d", l)).append('s');
        }
        return (sb.toString());
    }

    /**
     * Example: 3723000 ms gives millis = 3, seconds = 62 % 60 = 2, minute = 1 and hours = 0. The
     * output is "01:02:03". A leading field is printed only when it or a larger field is above zero;
     * the last two are always printed.
     */
    public static String formatDuration(int duration) {

        // Each field holds the next larger unit than its name: millis is seconds within the
        // minute, seconds is minutes within the hour, minute is hours within the day, and hours is
        // whole days.
        int millis = (int) ((float) duration % 60000) / 1000;
        int seconds = (int) ((float) duration / 60000) % 60;
        int minute = (int) ((float) duration / (60 * 60000)) % 24;
        int hours = (int) ((float) duration / (24 * 60 * 60000));

        StringBuilder str = new StringBuilder();
        // Under an hour only two fields appear, so 125000 ms prints "02:05".
        if (hours > 0) {
            str.append(String.format("%02d:", hours));
        }
        if (minute > 0 || hours > 0) {
            str.append(String.format("%02d:", minute));
        }
        str.append(String.format("%02d:", seconds)).append(String.format("%02d", millis));
        return (str.toString());
    }
}
