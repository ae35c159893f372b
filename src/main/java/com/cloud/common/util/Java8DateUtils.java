/*
 * Formats a Date with a DateTimeFormatter pattern in the JVM's default time zone; for example, the
 * pattern "yyyyMMdd" gives an eight-digit day.
 */
package com.cloud.common.util;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class Java8DateUtils {

    public static String formatter(Date date, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(date.toInstant().atZone(ZoneId.systemDefault()));
    }
}
