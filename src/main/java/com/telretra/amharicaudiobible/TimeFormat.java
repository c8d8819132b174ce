/*
 * Converts millisecond or second counts to clock text, and byte counts to localized size text or
 * to KiB ints for progress bars.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Playback times and download sizes as text. */
public class TimeFormat {

    /** "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00". */
    public static String formatTime(int ms) {
        // Integer division drops the fraction: 61999 ms is 61 s and prints "1:01".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3723000 ms is 3723 s: 1 hour, 3723 / 60 % 60 = 2 minutes and 3 seconds, so
            // "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /** Fills the template's two places with the sizes done and total, e.g. "1.2 MB", "3.4 MB". */
    public static String formatProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** Bytes in KiB, so the sizes of large files fit a ProgressBar's int values. */
    public static int scaleBytes(long bytes) {
        // Truncates, so 1536 bytes becomes 1.
        return (int) (bytes / 1024);
    }

    /**
     * The template needs one place for the formatted size.
     */
    public static String formatBytes(Context context, long done, String template) {
        return String.format(template, Formatter.formatFileSize(context, done));
    }
}
