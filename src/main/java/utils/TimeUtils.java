package utils;

import java.util.Locale;

/**
 * Time labels of the chat page: a video's length in milliseconds as minutes:seconds ("01:05").
 */
public class TimeUtils {

    public static String formatMinutesSeconds(long durationMs) {
        long totalSeconds = Math.max(0, durationMs) / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
