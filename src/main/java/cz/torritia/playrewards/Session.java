package cz.torritia.playrewards;

import cz.torritia.playrewards.logic.Activity;
import cz.torritia.playrewards.storage.Storage;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * One online player's in-memory state, rebuilt from storage on join. Owned by
 * the main thread: every mutation is a Bukkit event, a scheduled task or a
 * storage callback delivered to the main thread.
 */
final class Session {
    final UUID uuid;
    final String name;

    /**
     * False while the storage load has not yet landed (or the last attempt
     * failed). Nothing is accumulated or paid out before that.
     */
    boolean loaded;

    /**
     * The load currently in flight, which startLoad's callback checks before
     * applying: when a newer load supersedes it, the old one's late completion
     * must not overwrite fresh state.
     */
    CompletableFuture<Storage.PlayerData> loading;

    /** Banked playtime, seconds — persisted or about to be. */
    long playtime;

    /** Portion of {@link #playtime} not yet written to storage. */
    long unsaved;

    /**
     * The day number of the last claimed daily reward.
     */
    int streak;
    LocalDate lastDaily;
    /**
     * Also holds ids reserved by a milestone claim still pending in storage.
     */
    final Set<String> milestones = new HashSet<>();

    /** Activity detector; set when the data loads and read by chat events off the main thread. */
    volatile Activity activity;

    /** Guards the daily claim against a second click while one is being saved. */
    boolean claiming;

    Session(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** Applies the loaded row and marks the session {@code loaded}. */
    void load(Storage.PlayerData data, Activity newActivity) {
        this.playtime = data.playtime();
        // Pending time from before a reload is discarded; the stored playtime is the base.
        this.unsaved = 0;
        this.streak = data.streak();
        this.lastDaily = data.lastDaily();
        this.milestones.clear();
        this.milestones.addAll(data.milestones());
        this.activity = newActivity;
        // Set last: tick and the menu check this flag before touching the other fields.
        this.loaded = true;
    }
}
