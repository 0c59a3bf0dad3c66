package cz.torritia.playrewards.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The player's data in SQLite or MySQL. Every call returns at once and runs on a single
 * background thread. That keeps one order of work and needs no locks.
 *
 * <p>A failure does not stop the plugin. The playtime that is not yet saved is kept in memory and
 * the plugin counts it. The database is checked again at most every ten seconds, and that work
 * too is done on the background thread. {@link #close} tries once more to save the rest.</p>
 */
public final class Storage {

    /** One player's state as the plugin needs it: time, streak and earned milestones. */
    public record PlayerData(long playtime, int streak, LocalDate lastDaily, Set<String> milestones) {
    }

    /** A player found under a name, with the time they have played. */
    public record Found(UUID uuid, String name, long playtime) {
    }

    /** One place on the leaderboard. */
    public record TopEntry(UUID uuid, String name, long playtime) {
    }

    /** Schema migrations; entry i brings the schema to version i + 1. */
    private static final List<List<String>> MIGRATIONS = List.of(
            // Version 1: player and milestones tables
            List.of("""
                            CREATE TABLE players (
                                uuid CHAR(36) NOT NULL PRIMARY KEY,
                                name VARCHAR(32) NOT NULL,
                                playtime_seconds BIGINT NOT NULL DEFAULT 0,
                                streak INT NOT NULL DEFAULT 0,
                                last_daily_date CHAR(10),
                                last_seen BIGINT NOT NULL)""",
                    """
                            CREATE TABLE claimed_milestones (
                                uuid CHAR(36) NOT NULL,
                                milestone_id VARCHAR(64) NOT NULL,
                                claimed_at BIGINT NOT NULL,
                                PRIMARY KEY (uuid, milestone_id))""")
    );

    /** How long to wait for queued queries to finish when the storage closes. */
    private static final long CLOSE_WAIT_SECONDS = 10;

    /** How long to wait when opening a MySQL connection, in milliseconds. */
    private static final long MYSQL_CONNECT_TIMEOUT_MS = 5000;

    /**
     * Supplies the statements that differ between SQLite and MySQL.
     */
    private final Dialect dialect;

    private final Logger logger;

    /** Where connections come from. */
    interface Source {

        Connection borrow() throws SQLException;

        void giveBack(Connection connection);

        /**
         * Tries to reach the database without keeping a connection. Runs only while the database
         * is unavailable. For MySQL this opens a separate connection outside the pool.
         */
        default void probe() throws SQLException {
        }

        void close() throws SQLException;

    }

    /** Opens the source. */
    @FunctionalInterface
    interface Opener {

        Source open() throws SQLException;

    }

    /** One thread backs the whole storage. Work enters in order and no locks are needed. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "PlayRewards-Storage");
        // A daemon thread does not keep the JVM alive when close() is never reached.
        thread.setDaemon(true);
        return thread;
    });

    /** Opened on the executor's thread by the first task. */
    private Source source;

    /**
     * True while the database cannot be reached. Read on the plugin's thread too.
     */
    private volatile boolean unavailable;

    /** How often to check whether the database is back. */
    volatile long probeIntervalNanos = TimeUnit.SECONDS.toNanos(10);

    /**
     * System.nanoTime of the last failed borrow; it is compared only by subtraction, which stays
     * correct across overflow.
     */
    private long lastAttempt;

    /**
     * When the last outage warning was logged.
     */
    private long lastReport;

    /** How often to repeat the warning while an outage lasts. */
    private static final long OUTAGE_REMINDER_NANOS = TimeUnit.MINUTES.toNanos(5);

    /** The reason the current outage began. */
    private String outage;

    /**
     * Played seconds the database did not take yet. Synchronized, because close reads it while a
     * query that outlived the wait may still change it on the executor thread.
     */
    private final Map<UUID, Long> unsaved = Collections.synchronizedMap(new LinkedHashMap<>());

    private Storage(final Dialect dialect, final Logger logger) {
        this.dialect = dialect;
        this.logger = logger;
    }

    public static Storage sqlite(final Path file, final Logger logger) throws SQLException {
        return open(Dialect.SQLITE, logger, () -> {
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (final ClassNotFoundException e) {
                throw new SQLException("SQLite driver not found", e);
            }
            // An absolute path keeps the file independent of the working directory.
            final Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
            // Wait up to five seconds when the database file is locked.
            try (final Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA busy_timeout = 5000");
            } catch (final SQLException e) {
                connection.close();
                throw e;
            }
            return new Source() {

                // SQLite uses one shared connection. Only the executor thread borrows it, so
                // giveBack has nothing to do.
                public Connection borrow() {
                    return connection;
                }

                public void giveBack(final Connection borrowed) {
                }

                public void close() throws SQLException {
                    connection.close();
                }

            };
        });
    }

    public static Storage mysql(final String url, final String username, final String password, final Logger logger)
            throws SQLException {
        return open(Dialect.MYSQL, logger, () -> {
            final HikariConfig config = new HikariConfig();
            config.setPoolName("PlayRewards");
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl(url);
            config.setUsername(username);
            config.setPassword(password);
            // A small pool, and idle connections are not kept.
            config.setMaximumPoolSize(2);
            // With no idle minimum, connections are not held while nothing runs.
            config.setMinimumIdle(0);
            // Bounds how long a borrow blocks. All queued work waits behind it on the single
            // thread.
            config.setConnectionTimeout(MYSQL_CONNECT_TIMEOUT_MS);
            final HikariDataSource pool;
            try {
                pool = new HikariDataSource(config);
            } catch (final RuntimeException e) {
                // The pool fails here when it cannot connect; report where and as whom.
                final Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                // Strips the scheme from the URL and leaves the password out of the message.
                throw new SQLException("Could not connect to MySQL at " +
                        url.replaceFirst("^jdbc:mysql://", "") + " as " + username + " (check storage.mysql " +
                        "in config.yml): " + cause.getMessage(), e);
            }
            return new Source() {

                public Connection borrow() throws SQLException {
                    return pool.getConnection();
                }

                public void giveBack(final Connection borrowed) {
                    try {
                        // Closing a pooled connection returns it to the pool.
                        borrowed.close();
                    } catch (final SQLException ignored) {
                    }
                }

                // The probe connection is closed at once, and connectTimeout bounds how long one
                // probe can take.
                public void probe() throws SQLException {
                    // A separate connection instead of pool.getConnection().
                    final Properties login = new Properties();
                    login.setProperty("user", username);
                    login.setProperty("password", password);
                    login.setProperty("connectTimeout", String.valueOf(MYSQL_CONNECT_TIMEOUT_MS));
                    DriverManager.getConnection(url, login).close();
                }

                public void close() {
                    pool.close();
                }

            };
        });
    }

    /**
     * Opens the source and runs the migrations on the background thread, and closes the storage on
     * failure.
     */
    static Storage open(final Dialect dialect, final Logger logger, final Opener opener) throws SQLException {
        final Storage storage = new Storage(dialect, logger);
        try {
            // Opens on the executor thread that uses the source afterwards. join blocks the caller
            // until the migrations finish or fail.
            CompletableFuture.runAsync(() -> {
                try {
                    storage.source = opener.open();
                    final Connection connection = storage.source.borrow();
                    try {
                        storage.migrate(connection);
                    } finally {
                        storage.source.giveBack(connection);
                    }
                } catch (final SQLException e) {
                    // Wrapped so join rethrows it. It is unwrapped again below.
                    throw new CompletionException(e);
                }
            }, storage.executor).join();
        } catch (final CompletionException e) {
            // Stops the executor and closes the source if it was opened.
            storage.close();
            // A cause that is not an SQLException, for example a RuntimeException from the opener,
            // is wrapped.
            throw e.getCause() instanceof final SQLException sql ? sql : new SQLException(e.getCause());
        }
        return storage;
    }

    /**
     * Records the player's name and last visit, then loads their data, counting the seconds not yet
     * saved.
     */
    public CompletableFuture<PlayerData> load(final UUID uuid, final String name, final Instant now) {
        return submit(c -> {
            // Runs before the select so that, for a new player, the row read below exists.
            update(c, dialect.upsertPlayer, uuid.toString(), name, now.toEpochMilli());

            final long playtime;
            final int streak;
            final String lastDaily;
            try (
                    final PreparedStatement select = prepare(c, "SELECT playtime_seconds, streak, last_daily_date " +
                            "FROM players WHERE uuid = ?", uuid.toString());
                    final ResultSet row = select.executeQuery()
            ) {
                row.next();
                playtime = row.getLong(1);
                streak = row.getInt(2);
                lastDaily = row.getString(3);
            }

            final Set<String> milestones = new HashSet<>();
            try (
                    final PreparedStatement select = prepare(c, "SELECT milestone_id FROM claimed_milestones WHERE " +
                            "uuid = ?", uuid.toString());
                    final ResultSet rows = select.executeQuery()
            ) {
                while (rows.next()) {
                    milestones.add(rows.getString(1));
                }
            }

            // Adds seconds still held in memory, so an outage does not show a lower total.
            return new PlayerData(
                    playtime + unsaved.getOrDefault(uuid, 0L),
                    streak,
                    lastDaily == null ? null : LocalDate.parse(lastDaily),
                    Set.copyOf(milestones)
            );
        });
    }

    /**
     * Adds played seconds. They are kept in memory until the database takes them, so a failure
     * loses none.
     */
    public CompletableFuture<Void> addPlaytime(final UUID uuid, final long seconds) {
        // Still queued, so it runs a retry of the unsaved seconds and completes in order with
        // other work.
        if (seconds == 0) {
            return submit(c -> null);
        }
        // The merge runs first on the executor thread. The map is then changed by one thread only,
        // and the seconds are held before any borrow can fail.
        return this.<Void>submit(() -> unsaved.merge(uuid, seconds, Long::sum), c -> {
            final SQLException failed = retryUnsaved(c);
            if (failed != null) {
                throw failed;
            }
            return null;
        }).whenComplete((ignored, error) -> {
            // Unwraps the cause in case the error arrives wrapped.
            final Throwable failure = error instanceof CompletionException ?
                    error.getCause() : error;
            // No warning once closed or during an outage, which is reported on its own.
            if (failure != null && !(failure instanceof ClosedException) && !unavailable) {
                logger.warning("Could not save " + seconds + " s of playtime for " + uuid + ", will retry: " +
                        failure.getMessage());
            }
        });
    }

    /**
     * Sets the claim for today atomically. The condition on the stored date lets only one claim
     * per day succeed.
     */
    public CompletableFuture<Boolean> claimDaily(final UUID uuid, final LocalDate today, final int streak) {
        final String day = today.toString();
        // LocalDate.toString gives yyyy-MM-dd for years 0000 to 9999, so comparing the strings
        // matches date order. True only when exactly one row changed. A claim already dated today
        // or later changes none, and so does an unknown uuid.
        return submit(c -> update(c,
                "UPDATE players SET last_daily_date = ?, streak = ? WHERE uuid = ? AND (last_daily_date IS NULL OR " +
                        "last_daily_date < ?)", day, streak, uuid.toString(), day) == 1);
    }

    /** Records a milestone as claimed; true only if this call added the record. */
    public CompletableFuture<Boolean> claimMilestone(final UUID uuid, final String milestoneId, final Instant now) {
        // Any update count other than 1 reports false.
        return submit(c -> update(c, dialect.insertMilestone, uuid.toString(), milestoneId, now.toEpochMilli()) == 1);
    }

    /** Finds a player by name, ignoring case; the most recently seen one wins. */
    public CompletableFuture<Optional<Found>> find(final String name) {
        return submit(c -> {
            try (
                    final PreparedStatement select = prepare(c, "SELECT uuid, name, playtime_seconds FROM players " +
                            "WHERE LOWER(name) = LOWER(?) ORDER BY last_seen DESC LIMIT 1", name);
                    final ResultSet row = select.executeQuery()
            ) {
                if (!row.next()) {
                    return Optional.empty();
                }
                final UUID uuid = UUID.fromString(row.getString(1));
                return Optional.of(new Found(uuid, row.getString(2),
                        row.getLong(3) + unsaved.getOrDefault(uuid, 0L)));
            }
        });
    }

    /** Orders by time, ties by name. Players with no time do not make the top. */
    public CompletableFuture<List<TopEntry>> top(final int limit) {
        return submit(c -> {
            try (
                    final PreparedStatement select = prepare(c, """
                            SELECT uuid, name, playtime_seconds FROM players
                            WHERE playtime_seconds > 0
                            ORDER BY playtime_seconds DESC, name LIMIT ?""", limit);
                    final ResultSet rows = select.executeQuery()
            ) {
                final List<TopEntry> top = new ArrayList<>();
                while (rows.next()) {
                    top.add(new TopEntry(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getLong(3)));
                }
                // An unmodifiable copy, because the list is handed to other threads.
                return List.copyOf(top);
            }
        });
    }

    /** Sets the total time of one player. */
    public CompletableFuture<Void> setPlaytime(final UUID uuid, final long seconds) {
        return submit(c -> {
            // The unsaved seconds are dropped even when no row matches the uuid.
            update(c, "UPDATE players SET playtime_seconds = ? WHERE uuid = ?", seconds, uuid.toString());
            // Unsaved seconds would otherwise be added on top of the new total later.
            unsaved.remove(uuid);
            return null;
        });
    }

    /** Removes the time, the streak and the claims of one player in one step. */
    public CompletableFuture<Void> reset(final UUID uuid) {
        return submit(c -> {
            // Both writes commit together or neither does.
            transaction(c, () -> {
                update(c, "UPDATE players SET playtime_seconds = 0, streak = 0, last_daily_date = NULL " +
                        "WHERE uuid = ?", uuid.toString());
                update(c, "DELETE FROM claimed_milestones WHERE uuid = ?", uuid.toString());
            });
            // Unsaved seconds would otherwise come back after the reset.
            unsaved.remove(uuid);
            return null;
        });
    }

    /** Stops after queued queries, waiting at most {@link #CLOSE_WAIT_SECONDS}. */
    public void close() {
        // Lets queued tasks run. Later submissions are rejected and fail with ClosedException.
        executor.shutdown();
        boolean finished;
        try {
            finished = executor.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            finished = false;
        }
        if (!finished) {
            logger.severe("Database queries still running after " + CLOSE_WAIT_SECONDS +
                    " s at shutdown: the rest is dropped.");
            // Interrupts whatever is still running; the work still queued never runs.
            executor.shutdownNow();
        }
        // Null when opening failed before the opener returned.
        if (source == null) {
            return;
        }

        // One last attempt to save the unsaved seconds, only if the queries ended.
        if (finished && !unsaved.isEmpty()) {
            try {
                final Connection connection = source.borrow();
                try {
                    retryUnsaved(connection);
                } finally {
                    source.giveBack(connection);
                }
            } catch (final SQLException ignored) {
            }
        }
        if (!unsaved.isEmpty()) {
            // Logs what is left so the seconds can be recovered by hand.
            logger.severe("Database unavailable: playtime not saved (seconds by player UUID): " + unsaved);
        }
        try {
            source.close();
        } catch (final SQLException e) {
            logger.warning("Could not close the database: " + e.getMessage());
        }
    }

    private <T> CompletableFuture<T> submit(final Query<T> query) {
        return submit(() -> {
        }, query);
    }

    /** Runs `before` on the executor itself, ahead of the query and the retry. */
    private <T> CompletableFuture<T> submit(final Runnable before, final Query<T> query) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        try {
            // before runs inside the task, so it keeps submission order with every other piece of
            // work.
            executor.execute(() -> {
                before.run();
                Connection connection = null;
                try {
                    connection = borrow();
                    // Saves held seconds before the query runs. load then reads them from the row
                    // and no longer from the map, so they are never counted twice. A failure is
                    // ignored here; the entry stays for a later try.
                    retryUnsaved(connection);
                    result.complete(query.run(connection));
                } catch (final SQLException | RuntimeException e) {
                    result.completeExceptionally(e);
                } finally {
                    if (connection != null) {
                        // Returned on success and on failure; a failed borrow leaves connection
                        // null.
                        source.giveBack(connection);
                    }
                }
            });
        } catch (final RejectedExecutionException e) {
            // Work can still arrive after the executor is closed; fail it quietly.
            result.completeExceptionally(new ClosedException());
        }
        return result;
    }

    /** Whether writes are being kept in memory instead of reaching the database. */
    public boolean unavailable() {
        return unavailable;
    }

    /**
     * A connection from the source. During an outage the database is probed at most once per
     * {@link #probeIntervalNanos}; in between, calls fail at once without touching the network.
     */
    private Connection borrow() throws SQLException {
        // Example: with a 10 s interval, calls within 10 s after a failed attempt fail here
        // without touching the network.
        if (unavailable && System.nanoTime() - lastAttempt < probeIntervalNanos) {
            throw new SQLException("the database cannot be reached: " + outage);
        }
        final Connection connection;
        try {
            if (unavailable) {
                // SQLite has no probe. For MySQL the probe runs before the pool is asked for a
                // connection.
                source.probe();
            }
            connection = source.borrow();
        } catch (final SQLException e) {
            // Set only on failure; the interval counts from the last failed attempt.
            lastAttempt = System.nanoTime();
            if (unavailable) {
                // While the outage lasts, a reminder is logged at most once per
                // OUTAGE_REMINDER_NANOS.
                if (lastAttempt - lastReport >= OUTAGE_REMINDER_NANOS) {
                    lastReport = lastAttempt;
                    logger.warning("The database still cannot be reached (" + e.getMessage() +
                            "). Playtime is kept in memory.");
                }
            } else {
                // The first reason is kept and reused in the fast failures above.
                outage = e.getMessage();
                lastReport = lastAttempt;
                unavailable = true;
                logger.warning("The database cannot be reached (" + e.getMessage() + "). Playtime is kept in " +
                        "memory and saved when it is back; players who join meanwhile are counted once it is back. " +
                        "Retrying quietly, with a reminder every 5 minutes.");
            }
            throw e;
        }
        // The flag clears only after a connection was actually obtained.
        if (unavailable) {
            unavailable = false;
            logger.info("The database is reachable again; the playtime kept in memory is being saved.");
        }
        return connection;
    }

    /**
     * Saves what used to fail. An item leaves the list once it reaches the database. The first
     * failure is returned and the rest stays for later.
     */
    private SQLException retryUnsaved(final Connection c) {
        // The LinkedHashMap keeps insertion order, so older entries are tried first.
        final Iterator<Map.Entry<UUID, Long>> it = unsaved.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Long> entry = it.next();
            try {
                addNow(c, entry.getKey(), entry.getValue());
                // Removed only after the update succeeds, so an entry is neither lost nor added
                // twice. The iterator is not covered by the map's lock, so it is taken here.
                synchronized (unsaved) {
                    it.remove();
                }
            } catch (final SQLException e) {
                // Stops at the first failure; this entry and the ones after it stay in the map.
                return e;
            }
        }
        return null;
    }

    private static void addNow(final Connection c, final UUID uuid, final long seconds) throws SQLException {
        update(c, "UPDATE players SET playtime_seconds = playtime_seconds + ? WHERE uuid = ?", seconds, uuid.toString());
    }

    private static PreparedStatement prepare(final Connection c, final String sql, final Object... parameters)
            throws SQLException {
        final PreparedStatement statement = c.prepareStatement(sql);
        try {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, parameters[i]);
            }
            return statement;
        } catch (final SQLException e) {
            // The caller never receives the statement on this path, so it is closed here.
            statement.close();
            throw e;
        }
    }

    private static int update(final Connection c, final String sql, final Object... parameters) throws SQLException {
        try (final PreparedStatement statement = prepare(c, sql, parameters)) {
            return statement.executeUpdate();
        }
    }

    /** Groups several writes so they all apply, or none does. */
    private static void transaction(final Connection c, final Work work) throws SQLException {
        c.setAutoCommit(false);
        try {
            work.run();
            c.commit();
        } catch (final SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            // Restored in finally because the same connection is used again afterwards: shared for
            // SQLite, returned to the pool for MySQL.
            c.setAutoCommit(true);
        }
    }

    /** A query run by the storage. `T` is what it gives back. */
    @FunctionalInterface
    private interface Query<T> {

        T run(Connection c) throws SQLException;

    }

    /** Several writes run in one transaction. */
    @FunctionalInterface
    private interface Work {

        void run() throws SQLException;

    }

    /** Failure of work submitted after the storage was closed. */
    private static final class ClosedException extends SQLException {

        /**
         * An SQLException subtype, so it travels the same failure paths; addPlaytime skips its
         * warning.
         */
        ClosedException() {
            super("storage is closed");
        }

    }

    /**
     * Brings the database to the newest version and writes down how far it has come.
     */
    private void migrate(final Connection connection) throws SQLException {
        try (final Statement statement = connection.createStatement()) {
            // Created if absent, so a new database starts at version 0.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS schema_version (version INT NOT NULL PRIMARY KEY)");

            final int version;
            // MAX over an empty table is SQL NULL, and getInt returns 0 for it.
            try (final ResultSet row = statement.executeQuery("SELECT MAX(version) FROM schema_version")) {
                row.next();
                version = row.getInt(1);
            }
            // Refuses a schema newer than this code knows rather than running against it.
            if (version > MIGRATIONS.size()) {
                throw new SQLException("The database has schema version " + version +
                        " but this plugin only knows up to " + MIGRATIONS.size() + ". Update the plugin.");
            }

            // Each version commits in its own transaction with its version row. A failure keeps
            // the versions already applied, and the next start resumes from there.
            for (int from = version; from < MIGRATIONS.size(); from++) {
                final List<String> steps = MIGRATIONS.get(from);
                final int to = from + 1;
                transaction(connection, () -> {
                    for (final String sql : steps) {
                        // Reuses the statement of the enclosing try, which is still open here.
                        statement.executeUpdate(sql);
                    }
                    statement.executeUpdate("INSERT INTO schema_version (version) VALUES (" + to + ")");
                });
                logger.info("Database schema updated to version " + to);
            }
        }
    }

}
