/*
 * Formats epoch milliseconds with a SimpleDateFormat pattern, in the default time zone and locale.
 */
package net.brivabex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
    public static String formatDate(long millis, String formatString) {
        return new SimpleDateFormat(formatString).format(new Date(millis));
    }
}
