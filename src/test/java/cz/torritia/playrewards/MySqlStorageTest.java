/*
 * Runs the plug-in against a real MySQL-protocol database. It drops the plug-in's tables, starts
 * the server with config.yml switched to mysql and the first milestone cut to 10 s, and plays one
 * player. It then checks the rows with plain JDBC and reopens Storage directly. The connection
 * comes from the playrewards.mysql.* system properties, or a local server by default. The Harness
 * must close before the JDBC check, because stopping the server is what saves the live session.
 */
package cz.torritia.playrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.torritia.playrewards.storage.Storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs on MySQL: MariaDB as the system properties name it, by default this machine's. */
class MySqlStorageTest {

    private static final String URL = System.getProperty("playrewards.mysql.url", "jdbc:mysql://127.0.0.1:3306/test");
    private static final String USER = System.getProperty("playrewards.mysql.user", "root");
    private static final String PASSWORD = System.getProperty("playrewards.mysql.password", "");

    @Test
    void playtimeDailyClaimsAndMilestonesLandInMySql(@TempDir Path root) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            // Starting with no tables makes the plug-in create its schema again, and stops an
            // earlier run's claim from counting as already paid.
            s.executeUpdate("DROP TABLE IF EXISTS players, claimed_milestones, schema_version");
        }
        // Pairs of old and new lines of the bundled config.yml. Cutting 'after' to 10s lets the
        // join helper earn the milestone in one sample.
        String config = Harness.config("type: sqlite", "type: mysql",
                "jdbc:mysql://localhost:3306/minecraft", URL, "username: minecraft", "username: " + USER,
                "password: \"\"", "password: \"" + PASSWORD + "\"", "after: 1h", "after: 10s");
        try (var h = new Harness(root, config)) {
            // The expected line has MySql.toString's "url as user" shape, so the logged text
            // carries no password.
            assertTrue(h.log.contains("INFO Storage: MySQL " + URL + " as " + USER), h.log.toString());
            ConsoleCommandSender console = h.server.getConsoleSender();
            Player alice = h.joinWithMilestoneAndDailyClaim("Alice");
            h.server.dispatchCommand(console, "playrewards set Alice 2h");
            h.expect(console.received(), "The playtime of Alice is now 2h.");
            // These 3 s have no sample after them, so only the save on stop adds them to the 2h
            // that was set: 7200 + 3 = 7203.
            h.clock.advance(Duration.ofSeconds(3));
        }
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement();
                ResultSet row = s.executeQuery("SELECT p.playtime_seconds, p.streak, m.milestone_id FROM players p"
                        + " JOIN claimed_milestones m ON m.uuid = p.uuid WHERE p.name = 'Alice'")) {
            // The JOIN returns a row only if Alice's milestone claim was stored as well as her
            // player row.
            assertTrue(row.next());
            assertEquals(7203, row.getLong(1));
            // Streak 1 comes from the day-1 claim made by the join helper.
            assertEquals(1, row.getInt(2));
            assertEquals("first-hour", row.getString(3));
        }
        // MySQL's statements: a returning player keeps the data, a repeated claim changes nothing.
        Storage storage = Storage.mysql(URL, USER, PASSWORD, Logger.getAnonymousLogger());
        try {
            UUID alice = Bukkit.getServer().offlinePlayer("Alice").getUniqueId();
            assertEquals(7203, storage.load(alice, "Alice", Instant.now()).join().playtime());
            // The claim row exists already, so the ignoring insert changes nothing and
            // claimMilestone answers false.
            assertFalse(storage.claimMilestone(alice, "first-hour", Instant.now()).join());
        } finally {
            // Closing in finally releases the connection even when an assertion above fails.
            storage.close();
        }
    }
}
