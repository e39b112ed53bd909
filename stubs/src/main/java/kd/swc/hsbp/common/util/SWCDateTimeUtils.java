// Stand-in for the platform layer: date helpers.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class SWCDateTimeUtils {

    private static final String DAY = "yyyy-MM-dd";

    private SWCDateTimeUtils() {
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DAY);
    }

    /** The date cut to the pattern, for example to its day. */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        return date == null ? null : parseDate(format(date, pattern), pattern);
    }

    public static Date getDayDate(Date date) {
        try {
            return formatDateToDate(date, DAY);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + date, e);
        }
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : DAY);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** True when the text is a real day written as yyyy-MM-dd. */
    public static boolean validDateEffecitive(String text) {
        if (text == null || !text.trim().matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        try {
            parseDate(text, DAY);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** True when the first day is after the second, times of day left out. */
    public static boolean dayAfter(Date first, Date second) {
        return getDayDate(first).after(getDayDate(second));
    }

    public static boolean dayBefore(Date first, Date second) {
        return getDayDate(first).before(getDayDate(second));
    }

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    public static Date getBeforeDay(Date date) {
        return addDay(getDayDate(date), -1L);
    }
}
