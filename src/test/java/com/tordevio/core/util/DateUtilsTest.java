/*
 * Checks DateUtils day arithmetic, period starts, rounding and parsing, and the formatting in
 * DateUtils and DateFormatHelper. Before each test the JVM default zone is set to New York, and it
 * is put back afterwards. Every local time is built by the at helper, so the expected values
 * follow that default zone.
 */
package com.tordevio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** JOBS row 19: DateUtils and DateFormatHelper values, in a zone with daylight saving time. */
public class DateUtilsTest {

    /**
     * Read when JUnit creates the instance for a test, before zone() changes the default, so
     * restore() can put back whatever zone the JVM had.
     */
    private final TimeZone original = TimeZone.getDefault();

    @Before
    public void zone() {
        // New York has a daylight saving switch on 2024-03-10, which the day-count cases cross.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(original);
    }

    /**
     * Builds epoch millis for a local wall-clock time in the current default zone. m is 1-based
     * and is turned into Calendar's 0-based month. clear() drops the fields of the current time,
     * so only the given ones count.
     */
    private static long at(int y, int m, int d, int h, int min, int s, int ms) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    @Test
    public void dayArithmetic() {
        // 23:00 to 01:00 two days later spans 3 calendar days, whatever the milliseconds.
        assertEquals(3, DateUtils.countDaysInclusive(at(2024, 1, 10, 23, 0, 0, 900), at(2024, 1, 12, 1, 0, 0, 100)));
        // The same instant as start and end is expected to give -1, not a count of one day.
        assertEquals(-1, DateUtils.countDaysInclusive(at(2024, 1, 10, 0, 0, 0, 0), at(2024, 1, 10, 0, 0, 0, 0)));
        // 2024-03-10 has 23 hours here.
        assertEquals(3, DateUtils.countDaysInclusive(at(2024, 3, 9, 12, 0, 0, 0), at(2024, 3, 11, 12, 0, 0, 0)));
        // 44 elapsed hours still count as 2, because the expected value follows calendar dates,
        // the 9th to the 11th, not whole 24-hour spans.
        assertEquals(2, DateUtils.daysBetween(new Date(at(2024, 3, 9, 12, 0, 0, 0)), new Date(at(2024, 3, 11, 8, 0, 0, 0))));
        // Swapping the two dates gives the same count with a negative sign.
        assertEquals(-2, DateUtils.daysBetween(new Date(at(2024, 3, 11, 8, 0, 0, 0)), new Date(at(2024, 3, 9, 12, 0, 0, 0))));

        assertEquals(at(2024, 1, 10, 0, 0, 0, 0), DateUtils.truncateToDay(at(2024, 1, 10, 15, 30, 45, 678)));
        assertEquals(at(2024, 1, 10, 0, 0, 0, 0), DateUtils.getStartOfDay(at(2024, 1, 10, 15, 30, 45, 678)));
        // Weeks start on Monday: Sunday the 14th belongs to the week of Monday the 8th.
        assertEquals(at(2024, 1, 8, 0, 0, 0, 0), DateUtils.getStartOfWeek(at(2024, 1, 14, 10, 0, 0, 0)));
        assertEquals(at(2024, 1, 15, 0, 0, 0, 0), DateUtils.getStartOfWeek(at(2024, 1, 15, 10, 0, 0, 0)));
        assertEquals(at(2024, 2, 1, 0, 0, 0, 0), DateUtils.getStartOfMonth(at(2024, 2, 29, 23, 59, 0, 0)));
        // 1500 ms rounds up to 2 s while 1499 ms rounds down to 1, so the split is at half a
        // second.
        assertEquals(2, DateUtils.toSeconds(1500));
        assertEquals(1, DateUtils.toSeconds(1499));
        assertEquals(at(2024, 5, 6, 7, 8, 0, 0), DateUtils.parseToMillis("2024-05-06 07:08", DateUtils.FORMAT_DATE_MINUTE));
        // Text that fails to parse gives 0 instead of an exception.
        assertEquals(0, DateUtils.parseToMillis("not a date", DateUtils.FORMAT_DATE_MINUTE));
    }

    @Test
    public void formatting() {
        // 1700000000 s is 2023-11-14 22:13:20 UTC, formatted in Asia/Shanghai (UTC+8).
        assertEquals("2023-11-15 06:13:20", DateUtils.formatDateTime(1700000000L));
        assertEquals("2023-11-15", DateUtils.formatDate(1700000000123L));
        assertEquals("11-15", DateUtils.formatMonthDay(1700000000123L));
        // A small value such as 12345 and zero both come back as an empty string.
        assertEquals("", DateUtils.formatTimestamp(12345L, DateUtils.FORMAT_DATE));
        assertEquals("", DateUtils.formatTimestamp(0L, DateUtils.FORMAT_DATE));

        // This gives the same clock time as DateUtils for this instant, so this helper is also
        // expected to format outside the New York default zone.
        assertEquals("06:13:20.123", DateFormatHelper.formatTimestamp(1700000000123L, "HH:mm:ss.SSS"));
        // A 12-digit value is expected to give an empty string.
        assertEquals("", DateFormatHelper.formatTimestamp(170000000012L, "HH:mm"));
        // A single-digit month and day are accepted and padded on output. Text with no date in it
        // gives null.
        assertEquals("2024-03-05", DateFormatHelper.reformatDate("2024-3-5", "yyyy-MM-dd"));
        assertNull(DateFormatHelper.reformatDate("March", "yyyy-MM-dd"));
        // 2024-01-10 00:00:30 in New York is 05:00:30 UTC.
        assertEquals(1704862830L, DateFormatHelper.parseUnixSeconds("2024-01-10 00:00:30", DateUtils.FORMAT_DATE_TIME));
        // Empty input gives 0 rather than an exception.
        assertEquals(0L, DateFormatHelper.parseUnixSeconds("", DateUtils.FORMAT_DATE_TIME));
    }
}
