/*
 * Drives the plug-in's player-facing jobs end to end. Each test starts a Harness in its own
 * temporary folder, joins players, moves the clock and runs ticks, then reads chat, console
 * replies, the log, menus or storage. Playtime grows only on a sample, so tests call sample
 * instead of only advancing the clock, and they await asynchronous storage replies with expect or
 * until. To prove something did not happen, a test first joins a storage lookup, since storage
 * runs jobs in order, then ticks so any reply would have been delivered.
 */
package cz.torritia.playrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.torritia.playrewards.storage.Storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each through the plug-in enabled in the stand-in server. */
class PlayRewardsPluginTest {

    /**
     * One sampling step: each sample call adds this much to the clock before ticking through to
     * the next sample.
     */
    private static final Duration FIVE_SECONDS = Duration.ofSeconds(5);

    @TempDir
    Path root;

    /**
     * Counts the matches instead of checking for one, so a reward paid twice shows as 2.
     */
    private static long count(List<String> messages, String text) {
        return messages.stream().filter(message -> message.contains(text)).count();
    }

    @Test
    void startWritesTheDefaultFilesAndStopSavesEverySession() throws Exception {
        // Declared outside the try so the player can be inspected after the server has stopped.
        Player alice;
        try (var h = new Harness(root, null)) {
            assertTrue(Files.exists(h.dataFolder.resolve("config.yml")));
            assertTrue(Files.exists(h.dataFolder.resolve("messages.yml")));
            alice = h.server.join("Alice");
            h.server.command(alice, "daily");
            // No sample follows this advance, so the 7 s can reach storage only through the save
            // on stop.
            h.clock.advance(Duration.ofSeconds(7));
        }
        // Stopping closes the daily menu that was left open.
        assertNull(alice.getOpenInventory().getTopInventory());
        // The same SQLite file in the data folder, opened after the server has stopped.
        Storage storage = Storage.sqlite(root.resolve("plugins/PlayRewards/data.db"), Logger.getAnonymousLogger());
        try {
            assertEquals(7, storage.find("Alice").join().orElseThrow().playtime());
        } finally {
            storage.close();
        }
    }

    @Test
    void aBrokenConfigOrAnUnknownStorageTypeDisablesThePlugin() throws Exception {
        // Invalid YAML must disable the plug-in with a SEVERE log line instead of starting on
        // defaults.
        try (var h = new Harness(root.resolve("broken"), "storage: [unclosed")) {
            assertFalse(h.plugin.isEnabled());
            assertTrue(h.log.stream().anyMatch(line -> line.startsWith("SEVERE Could not load config.yml")));
        }
        // Valid YAML with an unsupported storage type also disables it. The playtime command is
        // then not handled, so dispatchCommand returns false.
        try (var h = new Harness(root.resolve("unknown"), Harness.config("type: sqlite", "type: mongo"))) {
            assertFalse(h.plugin.isEnabled());
            assertTrue(h.log.stream().anyMatch(line -> line.contains("storage.type 'mongo' is not supported")));
            assertFalse(h.server.dispatchCommand(h.server.getConsoleSender(), "playtime"));
        }
    }

    @Test
    void activeTimeIsCountedAndSavedButAfkTimeIsNot() throws Exception {
        // With an 8 s AFK timeout two idle samples make a player AFK. A 10 s save interval makes
        // the second sample a save as well.
        try (var h = new Harness(root, Harness.config("afk-timeout: 5m", "afk-timeout: 8s",
                "save-interval: 60s", "save-interval: 10s"))) {
            Player alice = h.server.join("Alice");
            h.sample(FIVE_SECONDS);
            h.sample(FIVE_SECONDS); // idle for 10 s: AFK
            // The save-interval passed on that sample, so the 5 s are stored.
            assertEquals(5, h.plugin.storage().find("Alice").join().orElseThrow().playtime());
            // Chat counts as activity, so the next sample is counted again.
            h.server.chat(alice, "back");
            h.sample(FIVE_SECONDS);
            alice.move();
            h.sample(FIVE_SECONDS); // idle for 10 s before the move was seen
            h.sample(FIVE_SECONDS);
            h.server.command(alice, "playtime");
            h.sample(FIVE_SECONDS);
            // Of six 5 s samples, the second and fourth fall idle past 8 s and are dropped: 4 × 5
            // = 20 s.
            assertEquals(20, h.plugin.view(alice.getUniqueId()).playtime());
            h.server.quit("Alice");
            h.server.dispatchCommand(h.server.getConsoleSender(), "playtime Alice");
            // After the quit the console reads the stored total, which must match the live 20 s,
            // so the quit saved the session.
            h.expect(h.server.getConsoleSender().received(), "Alice has played 20s.");
        }
    }

    @Test
    void playtimeShowsTheLiveTotalToAPlayerOnly() throws Exception {
        try (var h = new Harness(root, null)) {
            Player alice = h.server.join("Alice");
            h.sample(FIVE_SECONDS);
            h.server.command(alice, "playtime");
            // Compared directly without waiting: a player's own total is answered at once from the
            // live session.
            assertEquals(List.of("You have played 5s."), alice.received());
            h.server.dispatchCommand(h.server.getConsoleSender(), "playtime");
            // The console has no playtime of its own, so the bare command is refused.
            h.expect(h.server.getConsoleSender().received(), "Only players can use this command.");
        }
    }

    @Test
    void playtimeOfAnotherPlayerIsLiveOnlineAndStoredOffline() throws Exception {
        try (var h = new Harness(root, null)) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            Player alice = h.server.join("Alice");
            h.server.join("Bob");
            h.sample(FIVE_SECONDS);
            h.server.quit("Bob");
            h.server.dispatchCommand(console, "playtime Alice");
            h.expect(console.received(), "Alice has played 5s.");
            h.server.dispatchCommand(console, "playtime bob");
            // Lower-case bob still finds the offline Bob, and the reply uses the stored spelling
            // of the name.
            h.expect(console.received(), "Bob has played 5s.");
            h.server.dispatchCommand(console, "playtime Nobody");
            h.expect(console.received(), "No player named Nobody has played here.");
            // The lower-case prefix a completes to Alice.
            assertEquals(List.of("Alice"), h.server.tab(console, "playtime a"));
            // Other players' playtime is for operators.
            h.server.command(alice, "playtime Bob");
            // A non-operator gets the server's unknown-command reply, as if the argument form did
            // not exist.
            assertEquals(List.of("Unknown or incomplete command: playtime Bob"), alice.received());
        }
    }

    @Test
    void topOverlaysLiveSessionsOnStoredTotals() throws Exception {
        try (var h = new Harness(root, null)) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            h.server.dispatchCommand(console, "playtime top");
            // With no stored players the top list is empty and this message answers instead.
            h.expect(console.received(), "Nobody has played yet.");
            h.server.join("Alice");
            h.server.join("Bob");
            h.server.dispatchCommand(console, "playrewards set Bob 2h");
            h.server.dispatchCommand(console, "playrewards set Alice 1h");
            // One awaited reply covers both sets, because storage runs them in order.
            h.expect(console.received(), "Alice is now 1h.");
            h.sample(FIVE_SECONDS);
            // Bob's last 5 s are not yet in the stored list when he quits.
            h.server.quit("Bob");
            h.sample(FIVE_SECONDS);
            // Earlier replies are cleared so the assertion sees only the top list.
            console.received().clear();
            h.server.dispatchCommand(console, "playtime top");
            // Bob is 2h plus one sample = 2h 5s. Alice is 1h plus two samples = 1h 10s, of which
            // 10 s are only live, so the list must add online sessions to the stored totals.
            assertEquals(List.of("Top playtime", "1. Bob 2h 5s", "2. Alice 1h 10s"), console.received());
        }
    }

    @Test
    void dailyMenuClaimsOnlyTheAvailableDayOncePerDay() throws Exception {
        try (var h = new Harness(root, null)) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            Player alice = h.server.join("Alice");
            h.server.command(alice, "daily");
            Inventory menu = alice.getOpenInventory().getTopInventory();
            // Slot 1 holds day 1; its text shows the material, count, name and lore lines.
            assertEquals("CHEST x1 \"Day 1\" | 8 bread | Click to claim", menu.getItem(1).toString());
            var drag = new InventoryDragEvent(menu);
            h.server.getPluginManager().callEvent(drag);
            // Dragging over the menu must be cancelled.
            assertTrue(drag.isCancelled());
            h.server.click(alice, 2); // locked day
            // Storage runs in order: a claim would have been answered before this lookup.
            h.plugin.storage().find("Alice").join();
            // Two ticks let any reply run its main-thread part before checking that nothing was
            // given.
            h.ticks(2);
            assertEquals(List.of(), console.received());
            h.server.click(alice, 1);
            h.expect(alice.received(), "You claimed the reward of day 1.");
            // Once the claim's reply lands, the open menu marks day 1 as claimed.
            h.until(() -> menu.getItem(1).toString().startsWith("LIME_STAINED_GLASS_PANE"));
            h.server.click(alice, 1); // the same day again
            // One day later day 2 becomes available; the repeated click on day 1 must have paid
            // nothing, as the final console check shows.
            h.clock.advance(Duration.ofDays(1));
            h.server.command(alice, "daily");
            h.server.click(alice, 2);
            h.expect(alice.received(), "You claimed the reward of day 2.");
            assertEquals(2, h.plugin.view(alice.getUniqueId()).streak());
            // A missed day starts again at day 1.
            h.clock.advance(Duration.ofDays(2));
            h.server.command(alice, "daily");
            // Day 1 is a claimable chest again after the gap.
            assertTrue(alice.getOpenInventory().getTopInventory().getItem(1).toString().startsWith("CHEST"));
            // Exactly two gives, for days 1 and 2; the locked click, the repeat click and the
            // broken streak added none.
            assertEquals(List.of("Gave 8 [bread] to Alice", "Gave 16 [torch] to Alice"), console.received());
        }
    }

    @Test
    void aMilestoneIsPaidOnce() throws Exception {
        // The first milestone is cut to 10 s so that two samples reach it.
        try (var h = new Harness(root, Harness.config("after: 1h", "after: 10s"))) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            Player alice = h.server.join("Alice");
            h.sample(FIVE_SECONDS);
            h.sample(FIVE_SECONDS);
            h.expect(alice.received(), "You have played 10s! Here is your reward.");
            h.expect(console.received(), "Gave 1 [diamond] to Alice");
            h.server.quit("Alice");
            alice = h.server.join("Alice");
            // After rejoining, the total passes 10 s again, but the stored claim must stop a
            // second payment.
            h.sample(FIVE_SECONDS);
            // Storage runs in order: a second claim would have been answered before this lookup.
            h.plugin.storage().find("Alice").join();
            h.ticks(2);
            assertEquals(1, count(console.received(), "Gave 1 [diamond]"));
            // alice now refers to the new Player from the rejoin, so any reward message here would
            // mean a repeat payment.
            assertEquals(List.of(), alice.received());
        }
    }

    @Test
    void reloadReadsBothFilesAndKeepsTheOldValuesWhenOneIsBroken() throws Exception {
        try (var h = new Harness(root, null)) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            // The new messages.yml holds a single key, which tests both the override and the
            // fallback below.
            Files.writeString(h.dataFolder.resolve("messages.yml"), "reload-success: Fresh texts.\n");
            Files.writeString(h.dataFolder.resolve("config.yml"), Harness.config("type: sqlite", "type: mysql"));
            h.server.dispatchCommand(console, "playrewards reload");
            h.expect(console.received(), "Fresh texts.");
            // A changed storage type is read but not applied live; reload only warns.
            assertTrue(h.log.contains("WARNING storage.type changed: restart the server to apply it."));
            // A key missing from the file comes from the bundled one.
            h.server.dispatchCommand(console, "playtime");
            h.expect(console.received(), "Only players can use this command.");

            // An unclosed flow list is invalid YAML, so this reload must fail.
            Files.writeString(h.dataFolder.resolve("config.yml"), "milestones: [");
            h.server.dispatchCommand(console, "playrewards reload");
            // Only the start of the error is checked; the parser's own text follows it.
            h.expect(console.received(), "Reload failed, the previous settings stay: config.yml: ");
            // The value from the first reload survives the failed one, so a failed reload replaces
            // nothing.
            assertEquals("mysql", h.plugin.config().storageType());
        }
    }

    @Test
    void setChangesTheTotalOfAnOnlineOrOfflinePlayer() throws Exception {
        try (var h = new Harness(root, null)) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            Player alice = h.server.join("Alice");
            h.server.join("Bob");
            // Bob quits at once so his set goes through the offline path.
            h.server.quit("Bob");
            // 1h30m is the one-word form a command argument takes; the reply formats it with a
            // space.
            h.server.dispatchCommand(console, "playrewards set Alice 1h30m");
            h.expect(console.received(), "The playtime of Alice is now 1h 30m.");
            h.server.command(alice, "playtime");
            h.expect(alice.received(), "You have played 1h 30m.");
            h.server.dispatchCommand(console, "playrewards set Bob 2h");
            h.expect(console.received(), "The playtime of Bob is now 2h.");
            h.server.dispatchCommand(console, "playtime Bob");
            h.expect(console.received(), "Bob has played 2h.");
            h.server.dispatchCommand(console, "playrewards set Alice soon");
            // An unreadable time is refused with its own text quoted back.
            h.expect(console.received(), "soon is not a time");
            h.server.dispatchCommand(console, "playrewards set Nobody 1h");
            h.expect(console.received(), "No player named Nobody has played here.");
        }
    }

    @Test
    void resetClearsPlaytimeStreakAndMilestones() throws Exception {
        try (var h = new Harness(root, Harness.config("after: 1h", "after: 10s"))) {
            ConsoleCommandSender console = h.server.getConsoleSender();
            Player alice = h.joinWithMilestoneAndDailyClaim("Alice");
            h.server.dispatchCommand(console, "playrewards reset Alice");
            h.expect(console.received(), "The playtime, streak and milestones of Alice were reset.");
            // The live view is reset as well, not only storage, so it compares equal right after
            // the reply.
            assertEquals(new PlayRewardsPlugin.View(0, 0, null, 10), h.plugin.view(alice.getUniqueId()));
            h.sample(Duration.ofSeconds(10));
            // A second reward message proves the claim was removed, so 10 s of play pays the
            // milestone again.
            h.until(() -> count(alice.received(), "Here is your reward.") == 2);
        }
    }

    @Test
    void placeholdersAnswerForThePlayerAndTheTopList() throws Exception {
        try (var h = new Harness(root, null)) {
            Player alice = h.server.join("Alice");
            h.server.join("Bob");
            h.server.dispatchCommand(h.server.getConsoleSender(), "playrewards set Alice 1h30m");
            h.server.dispatchCommand(h.server.getConsoleSender(), "playrewards set Bob 2h");
            // Waits for the cached top list to hold both players before the top placeholders are
            // resolved.
            h.until(() -> h.plugin.top().size() == 2);
            // Alice's 1h 30m gives 1 whole hour and streak 0. 8h 30m is the time left, so the next
            // milestone is at 8h 30m + 1h 30m = 10h. Top 1 is Bob and top 2's time is Alice's. A
            // missing third place gives nothing, and an unknown placeholder stays as written.
            assertEquals("1h 30m|1|0|true|8h 30m|Bob|1h 30m||%playrewards_other%", h.server.placeholders(alice,
                    "%playrewards_playtime%|%playrewards_hours%|%playrewards_streak%|%playrewards_daily_available%"
                    + "|%playrewards_next_milestone%|%playrewards_top_1_name%|%playrewards_top_2_time%"
                    + "|%playrewards_top_3_name%|%playrewards_other%"));
        }
    }

    @Test
    void rewardsGoOnPastAFailedOrThrowingCommand() {
        List<String> ran = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        // Parent handlers are off so the warnings go only to the capture list.
        log.setUseParentHandlers(false);
        log.addHandler(Harness.capture(warnings));
        // The command runner is passed in. Each line loses a leading slash and has every %player%
        // replaced, and a false return or an exception only adds a warning.
        PlayRewardsPlugin.runRewards(List.of("/fail %player%", "throw", "say %player% and %player%"), "Alice",
                line -> {
                    ran.add(line);
                    if (line.equals("throw")) {
                        throw new IllegalStateException("no");
                    }
                    return !line.startsWith("fail");
                }, log);
        // All three ran in order even though the first failed and the second threw.
        assertEquals(List.of("fail Alice", "throw", "say Alice and Alice"), ran);
        // The failed line is logged with its replaced text; a thrown error adds its class and
        // message in parentheses.
        assertEquals(List.of("WARNING Reward command failed or does not exist: fail Alice",
                "WARNING Reward command threw an error: throw (java.lang.IllegalStateException: no)"), warnings);
    }
}
