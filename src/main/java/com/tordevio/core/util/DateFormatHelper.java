/*
 * Converts between date strings, Unix seconds and formatted text, building a new SimpleDateFormat
 * on every call. Failed parses are printed and turned into null or 0 rather than thrown.
 */
package com.tordevio.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatHelper {

    public static String reformatDate(String src, String srcFormat) {
        // Parses and formats with the same pattern and Locale.CHINA, so the output follows the
        // input pattern; null means the parse failed.
        SimpleDateFormat iFormatter = new SimpleDateFormat(srcFormat, Locale.CHINA);

        Date date = null;
        try {
            date = iFormatter.parse(src);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return iFormatter.format(date);
    }

    public static long parseUnixSeconds(String pubTimeStr, String srcFormat) {
        // Uses the default locale and zone; the division drops milliseconds, and 0 is returned on
        // a parse failure.
        SimpleDateFormat iFormatter = new SimpleDateFormat(srcFormat);

        long result = 0;
        try {
            Date date = iFormatter.parse(pubTimeStr);
            result = date.getTime()/1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 时间戳时间 转换时间
     */
    public static String formatTimestamp(long millis, String inFormat) {
        if (millis == 0) {
            return "";
        }

        // Ten digits are taken as seconds, e.g. 1234567890 becomes 1234567890000; the text is
        // rendered in Asia/Shanghai time.
        if (String.valueOf(millis).length() == 10) {
            millis = millis * 1000;
        }
        if (String.valueOf(millis).length() != 13) {
            return "";
        }

        Date date = new Date(millis);
        SimpleDateFormat formatter = new SimpleDateFormat(inFormat, Locale.CHINA);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(date);
    }
}
