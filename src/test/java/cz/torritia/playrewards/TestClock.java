/*
 * A Clock held at a fixed UTC instant that moves only through advance, a negative duration moving
 * it back.
 */
package cz.torritia.playrewards;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** A clock that moves only when the test says so. */
public final class TestClock extends Clock {

    private volatile Instant now = Instant.parse("2026-12-16T12:00:00Z");

    public void advance(Duration by) {
        now = now.plus(by);
    }

    @Override
    public Instant instant() {
        return now;
    }

    @Override
    public ZoneId getZone() {
        return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
        // Returns this same clock for any zone, so a derived clock still follows advance.
        return this;
    }
}
