package cz.torritia.playrewards.logic;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Logic of the daily reward streak. Dates count by calendar day in a chosen time zone, not by
 * twenty-four hours. The streak counts claims made one day after another. After the seventh day the
 * cycle goes back to the start.
 */
public final class DailyStreak {

    public static final int DAYS = 7;

    private DailyStreak() {}

    /** Today in the given time zone. */
    public static LocalDate today(final Clock clock, final ZoneId zone) {
        return LocalDate.ofInstant(clock.instant(), zone);
    }

    /** Position of the next claim in the cycle, from 1 to {@link #DAYS}; 0 if already claimed today. */
    public static int next(final LocalDate lastClaim, final int streak, final LocalDate today) {
        if (lastClaim == null) {
            return 1;
        }
        // A claim dated today, or later than today, means nothing is available.
        if (!lastClaim.isBefore(today)) {
            return 0;
        }

        if (lastClaim.plusDays(1).equals(today)) {
            // Example: streak 3 gives 4; streak 7 gives 1, starting the next cycle.
            return streak % DAYS + 1;
        }
        return 1;
    }

    /** Current streak. It resets if nothing was collected for more than one day. */
    public static int current(final LocalDate lastClaim, final int streak, final LocalDate today) {
        // A claim made yesterday keeps the streak; a claim two or more days before today gives 0.
        return lastClaim != null && !lastClaim.plusDays(1).isBefore(today) ? streak : 0;
    }

}
