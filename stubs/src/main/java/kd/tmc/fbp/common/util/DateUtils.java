package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Treasury base library stand-in: date arithmetic on the default calendar. */
public class DateUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** Now. */
    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The date at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The day's start (00:00:00.000) when {@code start}, else its end (23:59:59.999). */
    public static Date getDataFormat(Date date, boolean start) {
        Date day = truncateDate(date);
        return start ? day : new Date(day.getTime() + DAY_MILLIS - 1);
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses the text with the pattern; text that does not parse throws IllegalArgumentException. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static boolean isSameDay(Date one, Date other) {
        return one != null && other != null && truncateDate(one).equals(truncateDate(other));
    }

    /** The date {@code days} days earlier. */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DATE, -days);
    }

    /** The date {@code days} days later. */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    /** The date {@code months} months earlier. */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /** The date {@code months} months later. */
    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /** The first day (00:00) of the date's month. */
    public static Date getFirstDayOfMonth(Date date) {
        return getFirstDateOfAnyMonth(date, 0);
    }

    /** The last day (00:00) of the date's month. */
    public static Date getLastDayOfMonth(Date date) {
        return getLastDateOfAnyMonth(date, 0);
    }

    /** The first day (00:00) of the month {@code offset} months from the date's month. */
    public static Date getFirstDateOfAnyMonth(Date date, int offset) {
        Calendar cal = calendar(truncateDate(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        return cal.getTime();
    }

    /** The last day (00:00) of the month {@code offset} months from the date's month. */
    public static Date getLastDateOfAnyMonth(Date date, int offset) {
        Calendar cal = calendar(getFirstDateOfAnyMonth(date, offset + 1));
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /** Whole calendar days from start to end (negative when end is earlier). */
    public static int getDiffDays(Date start, Date end) {
        return (int) Math.round((truncateDate(end).getTime() - truncateDate(start).getTime()) / (double) DAY_MILLIS);
    }

    /** Whole hours from start to end. */
    public static int getDiffHours(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / (60L * 60 * 1000));
    }

    /** Whole minutes from start to end. */
    public static int getDiffMinute(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / (60L * 1000));
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = calendar(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
