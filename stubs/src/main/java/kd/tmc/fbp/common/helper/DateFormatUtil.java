package kd.tmc.fbp.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Treasury base library stand-in: reads the date texts banks send. */
public class DateFormatUtil {

    /**
     * Parses a bank date or date-time: yyyy-MM-dd, yyyyMMdd, yyyy-MM-dd HH:mm:ss or
     * yyyyMMddHHmmss (a '/' is read as '-'); other text throws IllegalArgumentException.
     */
    public static Date FormatDate(String text) {
        String value = text.trim().replace('/', '-');
        String pattern;
        if (value.contains("-")) {
            pattern = value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        } else {
            pattern = value.length() > 8 ? "yyyyMMddHHmmss" : "yyyyMMdd";
        }
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
