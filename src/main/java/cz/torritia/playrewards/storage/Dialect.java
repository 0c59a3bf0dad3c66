package cz.torritia.playrewards.storage;

/** The statements whose syntax differs between SQLite and MySQL. */
enum Dialect {

    SQLITE("""
            INSERT INTO players (uuid, name, last_seen) VALUES (?, ?, ?)
            ON CONFLICT (uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen""",
            "INSERT OR IGNORE INTO claimed_milestones (uuid, milestone_id, claimed_at) VALUES (?, ?, ?)"),

    MYSQL("""
            INSERT INTO players (uuid, name, last_seen) VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)""",
            "INSERT IGNORE INTO claimed_milestones (uuid, milestone_id, claimed_at) VALUES (?, ?, ?)");

    /**
     * Parameters (uuid, name, last_seen). A known player keeps playtime, streak and last daily;
     * only name and last_seen change.
     */
    final String upsertPlayer;

    /** Parameters (uuid, milestone_id, claimed_at). A claim that exists already changes no row. */
    final String insertMilestone;

    Dialect(final String upsertPlayer, final String insertMilestone) {
        this.upsertPlayer = upsertPlayer;
        this.insertMilestone = insertMilestone;
    }

}
