package com.velneria.accountbook.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores and shows them: days are "yyyy-MM-dd" strings, times "HH:mm:ss".
 * An accounting month starts on the user's first day (AppPrefs.getFirstDay()), clamped to the
 * month's length: with first day 31, February's starts on the 28th (or 29th).
 */
public final class DateUtil {
    /**
     * The stored day format; its strings sort in date order.
     */
    private static final String DAY = "yyyy-MM-dd";

    private DateUtil() {
    }

    public static String getToday() {
        return formatDate(new Date());
    }

    /**
     * Last day of the current accounting month.
     */
    public static String getMonthEnd(int firstDay) {
        return getMonthEnd(firstDay, 0);
    }

    /**
     * Last day of the accounting month monthsBack months before the current one, the day before
     * the next one starts.
     */
    public static String getMonthEnd(int firstDay, int monthsBack) {
        // The next period starts one month later, and the day before it ends this one. With first
        // day 15 on 2023-04-02 and monthsBack 0, the next start is 2023-04-15, so the end is
        // 2023-04-14.
        Calendar calendar = periodStart(firstDay, monthsBack - 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return formatDate(calendar.getTime());
    }

    /**
     * First day of the current accounting month, e.g. "2023-03-15" for first day 15 on 2023-04-02.
     */
    public static String getMonthStart(int firstDay) {
        return getMonthStart(firstDay, 0);
    }

    /**
     * First day of the accounting month monthsBack months before the current one.
     */
    public static String getMonthStart(int firstDay, int monthsBack) {
        return formatDate(periodStart(firstDay, monthsBack).getTime());
    }

    private static Calendar periodStart(int firstDay, int monthsBack) {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // Today's day is read first; the month steps then start from the 1st, so they do not
        // depend on today's day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Before this month's clamped first day, today still belongs to the period that began last
        // month. With first day 31 on 2023-02-27, February's start is the 28th, so the period
        // began 2023-01-31.
        if (today < Math.min(firstDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.add(Calendar.MONTH, -monthsBack);
        // Clamped again for the target month, which may be shorter than the first day.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(firstDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calendar;
    }

    /**
     * First day of the calendar month, "yyyy-MM-01".
     */
    public static String getThisMonthFirstDay() {
        // The calendar month, not the accounting month: the first-day setting is not used here.
        return formatDate(new Date(), "yyyy-MM") + "-01";
    }

    public static String getCurrentTime() {
        return formatDate(new Date(), "HH:mm:ss");
    }

    public static String formatDate(Date date) {
        return formatDate(date, DAY);
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter per call, because SimpleDateFormat keeps parse state and must not be
        // shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(long millis, String pattern) {
        return formatDate(new Date(millis), pattern);
    }

    /**
     * @return null for null or unparsable text
     */
    public static Date parseDate(String text) {
        return parseDate(text, DAY);
    }

    /**
     * SimpleDateFormat is lenient by default, so "2023-02-30" reads as 2023-03-02, and text after
     * a valid date is not checked.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from one "yyyy-MM-dd" day to another: 0 for the same day, negative when to comes
     * first. Unparsable text counts as 0 days.
     */
    public static int daysBetween(String from, String to) {
        Date start = parseDate(from);
        Date end = parseDate(to);
        if (start == null || end == null) {
            return 0;
        }
        // midnight to midnight, rounded, so a daylight-saving hour does not cut a day off
        return (int) Math.round((end.getTime() - start.getTime()) / 86400000d);
    }

    /**
     * Week of the year, e.g. "第12周".
     */
    public static String getWeekOfYear(long millis) {
        // WEEK_OF_YEAR follows the default locale's first day of the week and minimal days, so the
        // number can differ by locale, and late December days can fall in week 1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return "第" + calendar.get(Calendar.WEEK_OF_YEAR) + "周";
    }
}
