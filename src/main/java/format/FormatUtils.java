package format;

import java.util.Locale;

/**
 * Sizes of cloud-knowledge files and of the storage quota, given in KB (the cloud list's unit),
 * shown as KB / MB / GB with one decimal above KB.
 */
public class FormatUtils {

    public static String formatSize(long kb) {
        if (kb < 1024) {
            return Math.max(0, kb) + "KB";
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.ROOT, "%.1fMB", mb);
        }
        return String.format(Locale.ROOT, "%.1fGB", mb / 1024.0);
    }
}
