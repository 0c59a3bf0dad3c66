/*
 * Runs the SQLite-backed Storage against files in a JUnit temporary folder. It checks that a
 * database marked with a later schema version is refused on open, and that milestone and daily
 * claims succeed only once and survive a load under a new name. It also checks that playtime added
 * while connections fail is kept and written once the database answers again. Storage calls return
 * futures, which the tests join.
 */
package cz.torritia.playrewards.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    private static final Logger LOG = Logger.getAnonymousLogger();
    private static final UUID ALICE = UUID.randomUUID();
    private static final Instant NOW = Instant.parse("2026-12-16T12:00:00Z");

    @TempDir
    Path dir;

    @Test
    void aNewerSchemaIsRefused() throws Exception {
        Path file = dir.resolve("data.db");
        Storage.sqlite(file, LOG).close();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement s = c.createStatement()) {
            // A version 2 row in schema_version makes the next open throw with that version in its
            // message.
            s.executeUpdate("INSERT INTO schema_version (version) VALUES (2)");
        }
        SQLException refused = assertThrows(SQLException.class, () -> Storage.sqlite(file, LOG));
        assertTrue(refused.getMessage().contains("schema version 2"), refused.getMessage());
    }

    @Test
    void repeatedClaimsAnswerFalseAndARejoinKeepsTheData() throws Exception {
        Storage storage = Storage.sqlite(dir.resolve("data.db"), LOG);
        try {
            LocalDate today = LocalDate.of(2026, 12, 16);
            storage.load(ALICE, "Alice", NOW).join();
            storage.setPlaytime(ALICE, 50).join();
            assertTrue(storage.claimMilestone(ALICE, "first", NOW).join());
            // A second claim of the same milestone, or of the same day below, answers false
            // instead of failing.
            assertFalse(storage.claimMilestone(ALICE, "first", NOW).join());
            assertTrue(storage.claimDaily(ALICE, today, 1).join());
            assertFalse(storage.claimDaily(ALICE, today, 1).join());
            // Loading again under a new name returns the stored playtime, streak, claim day and
            // milestones, and updates the name, which find then matches ignoring case.
            assertEquals(new Storage.PlayerData(50, 1, today, Set.of("first")),
                    storage.load(ALICE, "Alicia", NOW).join());
            assertEquals("Alicia", storage.find("alicia").join().orElseThrow().name());
        } finally {
            storage.close();
        }
    }

    @Test
    void playtimeIsKeptWhileTheDatabaseIsDownAndSavedWhenItIsBack() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("data.db");
        AtomicBoolean down = new AtomicBoolean();
        // Every borrow hands out the one shared connection, or throws while down is set, so the
        // test can cut and restore the database at will.
        Storage storage = Storage.open(Dialect.SQLITE, LOG, () -> {
            Connection connection = DriverManager.getConnection(url);
            return new Storage.Source() {
                public Connection borrow() throws SQLException {
                    if (down.get()) {
                        throw new SQLException("down");
                    }
                    return connection;
                }

                public void giveBack(Connection borrowed) {
                }

                public void close() throws SQLException {
                    connection.close();
                }
            };
        });
        // Set to zero so that the find below, with no delay, brings the store out of unavailable.
        storage.probeIntervalNanos = 0;
        storage.load(ALICE, "Alice", NOW).join();
        down.set(true);
        assertThrows(CompletionException.class, () -> storage.addPlaytime(ALICE, 30).join());
        assertTrue(storage.unavailable());
        down.set(false);
        storage.find("Alice").join();
        assertFalse(storage.unavailable());
        storage.close();

        Storage reopened = Storage.sqlite(dir.resolve("data.db"), LOG);
        try {
            // The 30 s that failed to save while down were written after recovery, as a fresh
            // store on the same file shows.
            assertEquals(30, reopened.find("Alice").join().orElseThrow().playtime());
        } finally {
            reopened.close();
        }
    }
}
