package common.format.text.time.util;

import android.text.format.DateUtils;

/**
 * Replacement for the formatting library's time formatter, which no registry serves: a time in
 * milliseconds as text relative to now, such as "5 minutes ago" or "Yesterday".
 */
public class TimeFormatter {

    public static String format(long timeMs) {
        return DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
