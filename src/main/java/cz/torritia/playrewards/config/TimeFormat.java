package cz.torritia.playrewards.config;

import java.time.Duration;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as short text in days, hours, minutes and seconds: "1d 2h 30m" out, and the same units
 * in, also written as one word ("1h30m"), which is how a command argument comes.
 */
public final class TimeFormat {

    private static final Pattern DURATION = Pattern.compile("(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?");

    private static final String UNITS = "dhms";

    private TimeFormat() {}

    /** Example: 5400 gives "1h 30m"; units that are zero are left out, and 0 gives "0s". */
    public static String format(final long seconds) {
        final long[] parts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        final StringJoiner text = new StringJoiner(" ");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) {
                text.add(parts[i] + UNITS.substring(i, i + 1));
            }
        }
        return text.length() == 0 ? "0s" : text.toString();
    }

    /** The duration the text names, or null when it cannot be read (no unit, an unknown unit, too large). */
    public static Duration parse(final String text) {
        final String compact = text.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        final Matcher matcher = DURATION.matcher(compact);
        if (compact.isEmpty() || !matcher.matches()) {
            return null;
        }
        final long[] unitSeconds = {86400, 3600, 60, 1};
        try {
            long seconds = 0;
            for (int i = 0; i < unitSeconds.length; i++) {
                if (matcher.group(i + 1) != null) {
                    seconds = Math.addExact(seconds, Math.multiplyExact(Long.parseLong(matcher.group(i + 1)),
                            unitSeconds[i]));
                }
            }
            return Duration.ofSeconds(seconds);
        } catch (final NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

}
