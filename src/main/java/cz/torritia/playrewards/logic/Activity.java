package cz.torritia.playrewards.logic;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/**
 * Counts seconds for one player since the last sample. A sample counts at most {@link #MAX_SAMPLE},
 * so a long gap between two samples adds no more than that.
 */
public final class Activity {

    /**
     * Caps one sample at ten seconds, so a stalled or skipped sampler cannot add a large jump at
     * once.
     */
    public static final Duration MAX_SAMPLE = Duration.ofSeconds(10);

    private final Clock clock;

    private Instant lastSample;

    /**
     * Volatile so that active() and afk() see a write made on another thread.
     */
    private volatile Instant lastActive;

    private Object lastPosition;

    private long leftoverMillis;

    public Activity(final Clock clock) {
        this.clock = clock;
        final Instant now = clock.instant();
        this.lastSample = now;
        this.lastActive = now;
    }

    public void active() {
        lastActive = clock.instant();
    }

    public boolean afk(final Duration timeout) {
        return Duration.between(lastActive, clock.instant()).compareTo(timeout) >= 0;
    }

    // Returns the seconds to add since the last sample; zero if the player is AFK and `countAfk`
    // is off, or if the clock went back. A change of position marks the player active.
    // Fractions carry over to the next call.
    public long sample(final Object position, final Duration afkTimeout, final boolean countAfk) {
        final Instant now = clock.instant();
        final Duration elapsed = Duration.between(lastSample, now);
        lastSample = now;

        // AFK is judged before a move in this sample updates lastActive, so the gap that ends in a
        // move still follows the old state.
        final boolean counts = countAfk || !afk(afkTimeout);
        // The first sample only records the position; it never marks the player active.
        if (lastPosition != null && !lastPosition.equals(position)) {
            lastActive = now;
        }
        lastPosition = position;

        // lastSample has already moved on, so the time skipped here is never counted later; the
        // leftover stays as it was.
        if (!counts || elapsed.isNegative()) {
            return 0;
        }
        // Example: leftover 700 ms and 2500 ms elapsed give 3200, so 3 s are returned and 200 ms
        // kept. A 60 s gap counts as 10000 ms.
        final long millis = leftoverMillis + Math.min(elapsed.toMillis(), MAX_SAMPLE.toMillis());
        leftoverMillis = millis % 1000;
        return millis / 1000;
    }

}
