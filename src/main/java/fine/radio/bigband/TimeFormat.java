package fine.radio.bigband;

import java.util.Locale;

/** Formats a playback position for display. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss" below an hour, "h:mm:ss" from an hour on; e.g. 0 gives "0:00", 65000 gives "1:05". */
    public static String format(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
