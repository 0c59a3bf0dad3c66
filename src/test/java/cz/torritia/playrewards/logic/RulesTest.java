/*
 * Checks the daily streak rules and the playtime sampler against a fixed date and a TestClock.
 * DailyStreak.next gives the day to claim next, 0 when already claimed today, and current gives
 * the streak still alive. Activity.sample returns whole seconds since the previous sample, or 0
 * while idle past the timeout unless AFK time is asked for.
 */
package cz.torritia.playrewards.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.torritia.playrewards.TestClock;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class RulesTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 12, 16);

    @Test
    void nextDailyDay() {
        assertEquals(1, DailyStreak.next(null, 0, TODAY));
        assertEquals(0, DailyStreak.next(TODAY, 3, TODAY), "claimed today");
        assertEquals(4, DailyStreak.next(TODAY.minusDays(1), 3, TODAY), "the next day");
        assertEquals(1, DailyStreak.next(TODAY.minusDays(1), 7, TODAY), "after day 7");
        assertEquals(1, DailyStreak.next(TODAY.minusDays(2), 3, TODAY), "a gap");
    }

    @Test
    void currentStreak() {
        assertEquals(3, DailyStreak.current(TODAY, 3, TODAY));
        assertEquals(3, DailyStreak.current(TODAY.minusDays(1), 3, TODAY));
        assertEquals(0, DailyStreak.current(TODAY.minusDays(2), 3, TODAY));
        assertEquals(0, DailyStreak.current(null, 0, TODAY));
    }

    @Test
    void sampleCapsCarriesFractionsAndIgnoresTheClockGoingBack() {
        var clock = new TestClock();
        var activity = new Activity(clock);
        Duration hour = Duration.ofHours(1);
        clock.advance(Duration.ofMillis(2500));
        // 2500 ms yields 2 s and carries 500 ms; with the next 700 ms that makes 1200 ms, giving 1
        // and leaving 200.
        assertEquals(2, activity.sample("here", hour, false));
        clock.advance(Duration.ofMillis(700));
        assertEquals(1, activity.sample("here", hour, false), "500 ms carried and 700 ms");
        clock.advance(Duration.ofMinutes(1));
        assertEquals(10, activity.sample("here", hour, false), "capped at 10 s");
        clock.advance(Duration.ofSeconds(-5));
        // The clock stepping back 5 s gives nothing rather than a negative count.
        assertEquals(0, activity.sample("here", hour, false));
    }

    @Test
    void afkTimeCountsOnlyWhenAsked() {
        var clock = new TestClock();
        var activity = new Activity(clock);
        Duration timeout = Duration.ofSeconds(8);
        clock.advance(Duration.ofSeconds(9));
        // Nine idle seconds pass the 8 s timeout, so nothing counts unless AFK time is asked for,
        // as on the next sample.
        assertEquals(0, activity.sample("here", timeout, false));
        clock.advance(Duration.ofSeconds(5));
        assertEquals(5, activity.sample("here", timeout, true));
        clock.advance(Duration.ofSeconds(5));
        assertEquals(0, activity.sample("there", timeout, false), "AFK is judged before the move");
        clock.advance(Duration.ofSeconds(5));
        assertEquals(5, activity.sample("there", timeout, false));
        clock.advance(Duration.ofSeconds(7));
        activity.active();
        clock.advance(Duration.ofSeconds(3));
        // active() 3 s before keeps the player inside the timeout, and the 7 s before that call
        // count too, giving 10.
        assertEquals(10, activity.sample("there", timeout, false));
    }
}
