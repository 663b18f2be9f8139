/*
 * Formats durations as minutes:seconds from a count of seconds, or as hours:minutes:seconds from
 * milliseconds, padding seconds, and every field of the millisecond form, to two digits.
 */
package net.brivabex.util;

public class TimeFormatUtil {
    public static String formatSeconds(int seconds) {
        StringBuilder sb = new StringBuilder();
        // Negative input is clamped to 0, giving "0:00".
        if (seconds <= 0)
            seconds = 0;
        // Minutes are neither capped at 59 nor padded, e.g. 3725 seconds gives "62:05".
        sb.append(seconds / 60).append(":");
        long remainder = seconds % 60;
        sb.append(remainder <= 9 ? ("0" + remainder) : remainder);
        return sb.toString();
    }

    public static String formatMillis(long millis) {
        StringBuilder sb = new StringBuilder();
        // Hours keep counting past 24. For example, 3,725,000 ms gives "01:02:05", and 100 hours
        // gives "100:00:00".
        long hourLeft = millis / (3600 * 1000);
        if (hourLeft > 9) {
            sb.append(hourLeft).append(":");
        } else {
            sb.append("0").append(hourLeft).append(":");
        }
        long minuteLeft = (millis % (3600 * 1000)) / (60 * 1000);
        if (minuteLeft > 9) {
            sb.append(minuteLeft).append(":");
        } else {
            sb.append("0").append(minuteLeft).append(":");
        }
        long secondLeft = (millis % (60 * 1000)) / 1000;
        if (secondLeft > 9) {
            sb.append(secondLeft);
        } else {
            sb.append("0").append(secondLeft);
        }
        return sb.toString();
    }
}
