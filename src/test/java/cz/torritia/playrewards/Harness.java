package cz.torritia.playrewards;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * The stand-in server in-process with PlayRewards loaded from the test class path, a clock the
 * test moves, and ticks the test runs on its own thread, which is the server's main thread.
 */
final class Harness implements AutoCloseable {

    final Path dataFolder;
    final Server server;
    final PlayRewardsPlugin plugin;
    final TestClock clock = new TestClock();
    /** The plug-in's log lines. */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = capture(log);

    /** Starts the server in root; a non-null config is written as config.yml first. */
    Harness(Path root, String config) throws Exception {
        dataFolder = root.resolve("plugins/PlayRewards");
        if (config != null) {
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        java.util.logging.Logger.getLogger("PlayRewards").addHandler(capture);
        server = new Server(root);
        plugin = (PlayRewardsPlugin) server.load(getClass().getClassLoader());
        plugin.useClock(clock);
    }

    /** A log handler that adds each record to the list as "LEVEL message". */
    static Handler capture(List<String> lines) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
    }

    /** Joins, plays the 10 s that the test config's first milestone asks, and claims day 1. */
    Player joinWithMilestoneAndDailyClaim(String name) {
        Player player = server.join(name);
        sample(Duration.ofSeconds(10));
        expect(player.received(), "Here is your reward.");
        server.command(player, "daily");
        server.click(player, 1);
        expect(player.received(), "You claimed the reward of day 1.");
        return player;
    }

    /** The default config.yml with some lines replaced: pairs of old and new text. */
    static String config(String... replacements) throws IOException {
        String text = new String(Harness.class.getResourceAsStream("/config.yml").readAllBytes());
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return text;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Moves the clock on, then runs ticks up to the next 5-second sample. */
    void sample(Duration played) {
        clock.advance(played);
        ticks((int) PlayRewardsPlugin.SAMPLE_TICKS);
    }

    /** Ticks until the condition holds, as storage replies land; fails after ten seconds. */
    void until(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting");
            }
            server.tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the messages hold one that contains the text. */
    void expect(List<String> messages, String text) {
        try {
            until(() -> messages.stream().anyMatch(message -> message.contains(text)));
        } catch (AssertionError e) {
            fail("no message with '" + text + "' in " + messages);
        }
    }

    @Override
    public void close() {
        server.stop();
        java.util.logging.Logger.getLogger("PlayRewards").removeHandler(capture);
    }
}
