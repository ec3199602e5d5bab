/*
 * Date arithmetic and formatting over epoch milliseconds, Date and Calendar. Day, week and month
 * boundaries and the year/month/day getters use the device's default time zone, while formatDate
 * and every formatTimestamp-based formatter render in Asia/Shanghai with Locale.CHINA, so
 * elsewhere a boundary and its text can fall on different days. getStartOfMonth and getStartOfWeek
 * end in getStartOfDay, which rebuilds the day from getYear, getMonth and getDayOfMonth. Parse
 * helpers print failures and return 0.
 */
package com.tordevio.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static final String FORMAT_YEAR = "yyyy";
    public static final String FORMAT_YEAR_MONTH = "yyyy-MM";
    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE_MINUTE = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_TIMESTAMP_MILLIS = "yyyy_MM_dd_HH_mm_ss_SSS";
    public static final String FORMAT_DATE_HOUR_MINUTE = "yyyy-MM-dd_HH_mm";
    public static final String FORMAT_TIME_MINUTE = "HH:mm";
    public static final String FORMAT_MONTH_DAY = "MM-dd";
    /**
     * 86,400,000 ms; day counts divide by it and round, so 23- or 25-hour days around
     * daylight-saving shifts still count as one.
     */
    public static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Throws so the class is never instantiated, even through reflection; every member is static.
     */
    private DateUtils() {
        throw new AssertionError();
    }

    /**
     * The number of days between {@code startMillis} and {@code endMillis}. The
     * given dates are inclusive.
     *
     * @return the inclusive day count, or -1 if {@code endMillis} is not after
     * {@code startMillis}.
     */
    public static int countDaysInclusive(long startMillis, long endMillis) {
        // Both instants are truncated to midnight in the default zone, so a later end on the same
        // day gives 0 + 1 = 1.
        if (endMillis > startMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startMillis);
            // Milliseconds are not cleared, so each midnight keeps its leftover millis; the
            // rounding below absorbs that sub-second difference.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long startDayMillis = calendar.getTimeInMillis();

            calendar.setTimeInMillis(endMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long endDayMillis = calendar.getTimeInMillis();
            // Example: 10:00 on one day and 09:00 two days later truncate to midnights 48 hours
            // apart, giving 2.0, and the method returns 3.
            Long daysBetween = Math.round((endDayMillis - startDayMillis) / (double) MILLIS_PER_DAY);

            return daysBetween.intValue() + 1;
        } else {
            return -1;
        }
    }

    /**
     * Calendar-day difference in the default zone, negative when end falls on an earlier day;
     * times of day are ignored, so 23:59 and 00:01 the next day give 1.
     */
    public static long daysBetween(Date start, Date end) {
        Calendar startDay = Calendar.getInstance();
        startDay.setTime(start);
        startDay.set(Calendar.HOUR_OF_DAY, 0);
        startDay.set(Calendar.MINUTE, 0);
        startDay.set(Calendar.SECOND, 0);
        startDay.set(Calendar.MILLISECOND, 0);

        Calendar endDay = Calendar.getInstance();
        endDay.setTime(end);
        endDay.set(Calendar.HOUR_OF_DAY, 0);
        endDay.set(Calendar.MINUTE, 0);
        endDay.set(Calendar.SECOND, 0);
        endDay.set(Calendar.MILLISECOND, 0);

        return Math.round((endDay.getTime().getTime() - startDay.getTime().getTime()) / (double) MILLIS_PER_DAY);
    }

    /**
     * Gets the earliest instant of the given day.
     */
    public static long getStartOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; the time fields are cleared
        // afterwards.
        calendar.set(getYear(timeInMillis), getMonth(timeInMillis) - 1, getDayOfMonth(timeInMillis));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();

    }

    /**
     * Gets the earliest instant of one week.
     * 每周一为一周开始，返回当前周周一开始的时间
     */
    public static long getStartOfWeek(long timeInMillis) {
        Date date = new Date(timeInMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int d = 0;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; Sunday steps back six days and
        // other days step to 2, e.g. Wednesday (4) moves by -2, so weeks start on Monday.
        if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
            d = -6;
        } else {
            d = 2 - cal.get(Calendar.DAY_OF_WEEK);
        }
        cal.add(Calendar.DAY_OF_MONTH, d);

        return getStartOfDay(cal.getTimeInMillis());
    }


    public static int getDayOfMonth(long timeInMillis) {
        // format takes the long as a Number of epoch milliseconds, using the default locale and
        // zone; the two-digit text is parsed back to 1..31.
        String day = new SimpleDateFormat("dd").format(timeInMillis);
        return Integer.parseInt(day);
    }


    public static int getMonth(long timeInMillis) {
        String month = new SimpleDateFormat("MM").format(timeInMillis);
        return Integer.parseInt(month);
    }

    /**
     * Like the other one-argument formatters this goes through formatTimestamp, so 0 or a value
     * not 10 or 13 digits long gives an empty string.
     */
    public static String formatDate(long timestamp) {
        return formatTimestamp(timestamp, FORMAT_DATE);
    }

    public static String formatTime(long timestamp) {
        return formatTimestamp(timestamp, FORMAT_TIME_MINUTE);
    }

    public static String formatDateTimeMinute(long timestamp) {
        return formatTimestamp(timestamp, FORMAT_DATE_MINUTE);
    }

    public static String formatMonthDay(long timestamp) {
        return formatTimestamp(timestamp, FORMAT_MONTH_DAY);
    }

    public static String formatDateTime(long timestamp) {
        return formatTimestamp(timestamp, FORMAT_DATE_TIME);
    }

    public static String formatYear(long timestamp) {
        return formatTimestamp(timestamp, FORMAT_YEAR);
    }

    public static int getYear(long timeInMillis) {
        String year = new SimpleDateFormat("yyyy").format(timeInMillis);
        return Integer.parseInt(year);
    }

    public static long truncateToDay(long unixMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unixMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getEndOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    public static long toSeconds(long millisTime) {
        // Rounds half up instead of truncating: 1499 gives 1 and 1500 gives 2.
        return Math.round(millisTime / 1000.0);
    }

    public static String getTimeZoneName() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * 判断两个日期是否在同一天
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        // All three fields are compared in the default zone, so day 5 of one month never matches
        // day 5 of another.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 返回当前日期(yyyy-MM-dd)
     */
    public static String getTodayDate() {
        return formatDate(now());
    }

    /**
     * Gets the earliest instant of the month containing the given time.
     */
    public static long getStartOfMonth(long timeInMillis) {
        Date date = new Date(timeInMillis);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Moves to the 1st while keeping the input's time of day; getStartOfDay then clears that
        // time.
        cal.set(getYear(timeInMillis), getMonth(timeInMillis) - 1, 1);
        return getStartOfDay(cal.getTimeInMillis());
    }

    /**
     * 时间戳时间 按inFormat 格式转换
     **/
    public static String formatTimestamp(long millis, String inFormat) {
        if (millis == 0) {
            return "";
        }

        // A negative value counts its minus sign, so -123456789 is also scaled; anything not 13
        // characters long afterwards yields an empty string.
        if (String.valueOf(millis).length() == 10) {
            millis = millis * 1000;
        }
        if (String.valueOf(millis).length() != 13) {
            return "";
        }

        Date date = new Date(millis);
        return formatDate(date, inFormat);
    }

    /**
     * 日期类型时间 转 yyyy-MM-dd 格式
     **/
    public static String formatDate(Date date) {
        return formatDate(date, FORMAT_DATE);
    }

    /**
     * 日期时间 按inFormat 格式转
     **/
    public static String formatDate(Date date, String inFormat) {
        // A new formatter per call: SimpleDateFormat instances are not thread-safe, so sharing one
        // would need locking. Output ignores the device zone.
        SimpleDateFormat formatter = new SimpleDateFormat(inFormat, Locale.CHINA);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(date);
    }


    /**
     * Equivalent to {@code System.currentTimeMillis()}.
     */
    public static long now() {
        return System.currentTimeMillis();
    }


    /**
     * Formats the current time using the {@code format} parameter.
     * e.g. DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
     **/
    public static String formatNow(String format) {
        return formatTimestamp(now(), format);
    }

    /**
     * Gets a calendar using the default time zone and locale. The returned
     * calendar can be used_to get and set fields directly, as in {@code
     * calendar.get(Calendar.MONTH)}.
     */
    public static Calendar getCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    public static long parseToMillis(String str, String pattern) {
        // Default locale and zone; a failure returns 0, indistinguishable from a string naming the
        // epoch instant itself.
        SimpleDateFormat format = new SimpleDateFormat(pattern);

        long result = 0;
        try {
            Date date = format.parse(str);
            result = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static long shiftToTimeZone(String zoneId, long time) {
        TimeZone thisZone = TimeZone.getDefault();
        //时差
        int diffMillis = TimeZone.getTimeZone(zoneId).getRawOffset() - thisZone.getRawOffset();
        // Subtracts the raw-offset gap between zoneId and the default zone; raw offsets exclude
        // daylight saving. Example: default UTC and zoneId Asia/Shanghai give diffMillis
        // 28,800,000, so the result is eight hours earlier. An unknown zoneId resolves to GMT.
        return new Date(time - diffMillis).getTime();
    }
}
