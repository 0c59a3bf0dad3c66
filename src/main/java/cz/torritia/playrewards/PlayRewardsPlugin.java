package cz.torritia.playrewards;

import cz.torritia.playrewards.config.Messages;
import cz.torritia.playrewards.config.PluginConfig;
import cz.torritia.playrewards.config.TimeFormat;
import cz.torritia.playrewards.logic.Activity;
import cz.torritia.playrewards.logic.DailyStreak;
import cz.torritia.playrewards.papi.PlayRewardsExpansion;
import cz.torritia.playrewards.storage.Storage;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlayRewards — tracks how long each player is actively on the server, pays
 * out playtime milestones and daily rewards, and keeps a top list.
 *
 * <p>Every storage call is asynchronous; its result comes back on the main
 * thread through {@link #then}, because Bukkit code — events, commands, menus —
 * must run there. The lookup for a joining player starts in
 * {@link #onPreLogin(AsyncPlayerPreLoginEvent)} and is awaited with a 5-second
 * timeout, so the session usually finds the data preloaded when it starts.
 *
 * <p>This type carries the Bukkit listeners and wires everything; the pure
 * logic lives in {@link Activity} and {@link DailyStreak}, and storage is
 * {@link Storage}.
 */
public class PlayRewardsPlugin extends JavaPlugin implements Listener {

    private static final String MESSAGES_FILE = "messages.yml";

    /** Sampling runs on the scheduler at this period. */
    static final long SAMPLE_TICKS = 100L;

    /** How long a pre-login waits for its preloaded lookup. */
    private static final long LOAD_WAIT_SECONDS = 5L;

    /** Size of the top list. */
    static final int TOP_SIZE = 10;

    /**
     * Replaced as a whole by reloadFiles; volatile so threads other than the main one, such as the
     * placeholder engine, see either the old or the new config.
     */
    private volatile PluginConfig config = PluginConfig.DEFAULT;
    private Messages messages;
    private YamlConfiguration bundledMessages;
    private volatile Clock clock = Clock.systemUTC();
    /**
     * Null until onEnable opens it and again after onDisable closes it, so readers off the main
     * thread copy it to a local first.
     */
    private volatile Storage storage;

    /** Sessions of the online players. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** Joins that have not yet claimed their session (see onPreLogin). */
    private final Map<UUID, Preload> preloads = new ConcurrentHashMap<>();

    /** Published snapshots for the placeholder engine, readable from any thread. */
    private final Map<UUID, View> views = new ConcurrentHashMap<>();

    /** Storage callbacks waiting to run on the main thread. */
    private final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<>();

    /** Top list as last loaded from storage. */
    private List<Storage.TopEntry> storedTop = List.of();

    /** Stored top list merged with the loaded sessions; published for placeholders. */
    private volatile List<Storage.TopEntry> top = List.of();

    /**
     * Set in onEnable before the sampling timer starts; tick dereferences both.
     */
    private Instant lastFlush;
    private Instant lastTopRefresh;

    private PlayRewardsExpansion expansion;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Checked first because saveResource with replace=false logs a warning when the file
        // already exists.
        if (!new File(getDataFolder(), MESSAGES_FILE).exists()) {
            saveResource(MESSAGES_FILE, false);
        }
        // The bundled copy becomes the defaults of every loaded messages.yml, so keys missing from
        // the data folder fall back to it.
        this.bundledMessages = YamlConfiguration.loadConfiguration(new InputStreamReader(
            Objects.requireNonNull(getResource(MESSAGES_FILE)), StandardCharsets.UTF_8));
        // Messages exist even when reloadFiles below fails.
        this.messages = new Messages(bundledMessages);

        // Null on success, otherwise the file name and the reason.
        String broken = reloadFiles();
        if (broken != null) {
            getLogger().severe("Could not load " + broken + ". Fix the file and restart; "
                + "PlayRewards is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            switch (config.storageType()) {
                case "sqlite" -> storage = Storage.sqlite(
                    new File(getDataFolder(), "data.db").toPath(), getLogger());
                case "mysql" -> storage = Storage.mysql(config.mysql().url(),
                    config.mysql().username(), config.mysql().password(), getLogger());
                // An unknown type is thrown as SQLException so it takes the same disable path as a
                // failed connection.
                default -> throw new SQLException("storage.type '" + config.storageType()
                    + "' is not supported (use sqlite or mysql)");
            }
        } catch (SQLException e) {
            getLogger().severe("Could not open the database: " + e.getMessage()
                + ". PlayRewards is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info(config.storageType().equals("mysql") ? "Storage: MySQL " + config.mysql()
            : "Storage: SQLite data.db");

        getServer().getPluginManager().registerEvents(this, this);
        var command = new PlayRewardsCommand(this);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            event.registrar().register(command.playtime(), "Your playtime and the top list");
            event.registrar().register(command.daily(), "Daily reward");
            event.registrar().register(command.admin(), "PlayRewards administration");
        });

        // Both timers count from startup, so the first flush and the first top refresh come one
        // full interval later.
        this.lastFlush = clock.instant();
        this.lastTopRefresh = lastFlush;
        // Loads the stored top list before the first tick merges sessions into it.
        refreshTop();
        // 100 ticks is 5 seconds at 20 ticks per second; the first sample runs after one period.
        getServer().getScheduler().runTaskTimer(this, this::tick, SAMPLE_TICKS, SAMPLE_TICKS);

        // Players who logged in before the reload: rebuild their sessions.
        for (Player online : getServer().getOnlinePlayers()) {
            // Players already online have no preload, so each of these sessions loads fresh.
            startSession(online);
        }
        // Register the placeholders only when PlaceholderAPI is present.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            this.expansion = new PlayRewardsExpansion(this);
            expansion.register();
        }
    }

    @Override
    public void onDisable() {
        // Placeholders stop reading the maps before they are cleared.
        if (expansion != null) {
            expansion.unregister();
            expansion = null;
        }
        // Null storage means onEnable stopped early; there is nothing to save or close.
        if (storage == null) {
            return;
        }
        // Close open daily menus before the plugin goes away.
        for (Player player : getServer().getOnlinePlayers()) {
            if (DailyMenu.openMenu(player) != null) {
                player.closeInventory();
            }
        }
        // Save what every session has accumulated before storage closes.
        for (Session session : sessions.values()) {
            // Runs while storage is still open; online players get a final sample first.
            save(session, getServer().getPlayer(session.uuid));
        }
        sessions.clear();
        preloads.clear();
        views.clear();
        storage.close();
        storage = null;
        // After disable no scheduler task can be started, so callbacks queued from other threads
        // are drained here.
        runCallbacks();
    }

    // --- accessors used by the command handler and the placeholder engine -----

    PluginConfig config() {
        return config;
    }

    Messages messages() {
        return messages;
    }

    Storage storage() {
        return storage;
    }

    Session session(UUID uuid) {
        return sessions.get(uuid);
    }

    /** Snapshot for the placeholder engine; null while the player's data has not loaded. */
    public View view(UUID uuid) {
        return views.get(uuid);
    }

    /** Top-list snapshot (stored totals overlaid with the loaded sessions). */
    public List<Storage.TopEntry> top() {
        return top;
    }

    /** The current calendar day; day boundaries follow the configured timezone. */
    public LocalDate today() {
        return DailyStreak.today(clock, config.timezone());
    }

    /** Test seam: a controllable clock, so sampling and flushing are deterministic. */
    void useClock(Clock testClock) {
        this.clock = testClock;
        this.lastFlush = testClock.instant();
        this.lastTopRefresh = lastFlush;
    }

    // --- the main-thread hop ---------------------------------------------------

    /**
     * Calls {@code callback} once {@code future} completes — on the main
     * thread, with a {@link CompletionException} unwrapped to its cause.
     *
     * <p>A future completed on the main thread runs the callback directly;
     * otherwise the callback is queued and a scheduler task drains the queue.
     */
    <T> void then(CompletableFuture<T> future, BiConsumer<T, Throwable> callback) {
        future.whenComplete((value, error) -> {
            // Unwraps the CompletionException of a failed dependent stage, so callbacks see the
            // original error.
            Throwable failure = error instanceof CompletionException
                ? error.getCause() : error;
            // On the main thread the callback runs inline and may finish before then() returns, so
            // callers set their state before calling then().
            if (getServer().isPrimaryThread()) {
                callback.accept(value, failure);
                return;
            }
            // One task is scheduled per callback, but each drains the whole queue, so later tasks
            // may find it empty.
            callbacks.add(() -> callback.accept(value, failure));
            // Scheduling for a disabled plugin throws IllegalPluginAccessException.
            if (isEnabled()) {
                try {
                    getServer().getScheduler().runTask(this, this::runCallbacks);
                } catch (IllegalPluginAccessException ignored) {
                    // Disabled between the check and the call; onDisable drains the queue.
                }
            }
        });
    }

    private void runCallbacks() {
        for (var callback = callbacks.poll(); callback != null; callback = callbacks.poll()) {
            callback.run();
        }
    }

    // --- join / quit -------------------------------------------------------------

    /**
     * Prefetches the joiner's row while the player connects, so the session
     * usually starts with data already in memory.
     *
     * <p>The wait is bounded by {@link #LOAD_WAIT_SECONDS}; a failed or slow
     * lookup does not stop the login — the join adopts the same future.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // At MONITOR other plugins have already decided; a denied login prefetches nothing.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        var pending = new Preload(clock.instant());
        // The entry exists before the load starts; startSession loads fresh when it sees a Preload
        // whose future is still null.
        preloads.put(event.getUniqueId(), pending);
        pending.future = storage.load(event.getUniqueId(), event.getName(), clock.instant());
        try {
            // Blocks this async login thread, not the main thread, for at most 5 seconds; the
            // result itself is read later by startSession.
            pending.future.get(LOAD_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException ignored) {
            // Not a hard failure: the join starts the session and awaits the
            // same future (a failed load is retried on flush).
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // LOWEST: the session exists before other plugins' join handlers run.
        startSession(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removing the session first makes the identity check in startLoad drop any load still in
        // flight for it.
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            // Final flush: the server may stop before the next scheduled save.
            save(session, player);
            // Keep the quitting player's final total in the stored top list.
            if (session.loaded) {
                // The session has left sessions, so without this the next tick's merge would show
                // its older stored total until refreshTop.
                storedTop = merge(storedTop, List.of(session));
            }
        }
        // Only marked, not removed; flush drops it once it is a minute old, and a new pre-login
        // replaces it.
        Preload preload = preloads.get(player.getUniqueId());
        if (preload != null) {
            // A preload still pending for this player must not be adopted by a
            // later join; mark it stale so that join loads fresh data.
            preload.stale = true;
        }
        // Placeholders read null for a player who is offline.
        views.remove(player.getUniqueId());
    }

    private void startSession(Player player) {
        var session = new Session(player.getUniqueId(), player.getName());
        // Replaces any earlier Session for this UUID; callbacks for the old one fail the identity
        // check.
        sessions.put(session.uuid, session);
        // A preload from THIS login (not stale) may be adopted; a missing or
        // stale one means the data is loaded fresh.
        Preload preload = preloads.remove(session.uuid);
        // Adopted only when the preload belongs to this login and its load was actually started.
        var load = preload != null && !preload.stale && preload.future != null
            ? preload.future : storage.load(session.uuid, session.name, clock.instant());
        startLoad(session, load);
    }

    /**
     * Applies a load's result to {@code session} on the main thread; on failure
     * the session is left unloaded — its time is not counted until the row
     * loads, and the load is retried every save-interval. Failures are logged,
     * not thrown.
     *
     * <p>The result only lands if this exact load is still the one pending for
     * this exact session: a newer load started meanwhile, or a session that
     * quit (or quit and rejoined under a new {@link Session}), drops it.
     */
    private void startLoad(Session session, CompletableFuture<Storage.PlayerData> load) {
        // Must be set before then(): a future that is already complete runs the callback inline,
        // and it compares against this field.
        session.loading = load;
        then(load, (data, error) -> {
            // Both identity checks matter: a rejoin creates a new Session, and a retried load
            // replaces loading.
            if (sessions.get(session.uuid) != session || session.loading != load) {
                return;
            }
            session.loading = null;
            if (error != null) {
                storageWarning("Could not load the data of " + session.name + " ("
                    + error.getMessage() + "). Their playtime is not counted until it loads; "
                    + "retried every save-interval.");
                return;
            }
            // A fresh Activity per load; its idle state does not carry over from an earlier
            // session.
            session.load(data, new Activity(clock));
            publish(session);
        });
    }

    // --- scheduled work ------------------------------------------------------------

    /**
     * Persists the playtime accumulated since the last save. No-op before the
     * data has loaded: nothing has been accumulated then.
     */
    private void save(Session session, Player online) {
        if (!session.loaded) {
            return;
        }
        // Null means no final sample, as in flush, which writes only what tick has already
        // counted.
        if (online != null) {
            collect(session, online); // final sample up to now
        }
        if (session.unsaved > 0) {
            // unsaved is cleared once the write is handed to storage; its result is not awaited
            // here.
            storage.addPlaytime(session.uuid, session.unsaved);
            session.unsaved = 0;
        }
    }

    /**
     * Logs a storage warning unless the storage is marked unavailable, so an
     * outage does not flood the log.
     */
    private void storageWarning(String message) {
        var current = storage;
        if (current == null || !current.unavailable()) {
            getLogger().warning(message);
        }
    }

    private void tick() {
        for (Player player : getServer().getOnlinePlayers()) {
            Session session = sessions.get(player.getUniqueId());
            // Unloaded sessions accumulate nothing; flush retries their load.
            if (session == null || !session.loaded) {
                continue;
            }
            collect(session, player);
            checkMilestones(session);
            publish(session);
        }
        // Overlay the live totals of the loaded sessions on the stored top list.
        top = merge(storedTop, sessions.values());
        Instant now = clock.instant();
        // Due when at least one save-interval has passed; with 5-second ticks and a 60-second
        // interval, the 12th tick after the last flush.
        if (!now.isBefore(lastFlush.plus(config.saveInterval()))) {
            // Measured from the actual flush time, so each interval starts at the tick that
            // flushed.
            lastFlush = now;
            flush();
        }
        if (!now.isBefore(lastTopRefresh.plus(config.topRefresh()))) {
            lastTopRefresh = now;
            refreshTop();
        }
    }

    private void collect(Session session, Player player) {
        long counted = session.activity.sample(player.getLocation(), config.afkTimeout(),
            config.countAfk());
        // Both fields grow by the same amount, so unsaved never exceeds the part of playtime not
        // yet written.
        session.playtime += counted;
        session.unsaved += counted;
    }

    /**
     * Writes every loaded session's pending playtime and retries loads that
     * failed.
     */
    private void flush() {
        for (Session session : sessions.values()) {
            // No extra sample here; only the pending time is written.
            save(session, null);
            // Retries only failed loads; a load still in flight is left alone.
            if (!session.loaded && session.loading == null) {
                startLoad(session, storage.load(session.uuid, session.name, clock.instant()));
            }
        }
        // Drop preloads older than a minute so joins that never completed do
        // not make the map grow.
        Instant old = clock.instant().minusSeconds(60);
        // removeIf on the values view removes the entries from the map itself.
        preloads.values().removeIf(preload -> preload.created.isBefore(old));
    }

    private void refreshTop() {
        then(storage.top(TOP_SIZE), (entries, error) -> {
            if (error != null) {
                storageWarning("Could not refresh the top list: " + error.getMessage());
            } else {
                storedTop = entries;
                top = merge(entries, sessions.values());
            }
        });
    }

    /**
     * Stored totals overlaid with the in-memory ones of the loaded sessions,
     * sorted into a top list.
     *
     * <p>Storage only advances once per save-interval, so the loaded sessions
     * (persisted playtime plus the unsaved part) are the more current totals.
     * Unloaded sessions are excluded; their totals stay as stored.
     */
    private static List<Storage.TopEntry> merge(List<Storage.TopEntry> stored,
            Collection<Session> live) {
        var merged = new HashMap<UUID, Storage.TopEntry>();
        // Stored entries go in first so a loaded session's live total replaces its stored one.
        // Example: stored A=100 and B=50, live B=120 gives [B 120, A 100].
        stored.forEach(entry -> merged.put(entry.uuid(), entry));
        for (Session session : live) {
            if (session.loaded) {
                merged.put(session.uuid, new Storage.TopEntry(session.uuid, session.name,
                    session.playtime));
            }
        }
        return merged.values().stream()
            .filter(entry -> entry.playtime() > 0)
            .sorted(Comparator
                .comparingLong(Storage.TopEntry::playtime).reversed()
                .thenComparing(Storage.TopEntry::name))
            .limit(TOP_SIZE)
            .toList();
    }

    /** Publishes the placeholder snapshot for one session. */
    private void publish(Session session) {
        // Seconds until the nearest unclaimed milestone. Example: milestones at 3600 and 7200, the
        // first claimed, playtime 4000 gives 3200. Reached-but-unclaimed ones are skipped; -1 when
        // none is ahead.
        long next = config.milestones().stream()
            .filter(milestone -> !session.milestones.contains(milestone.id()))
            .mapToLong(milestone -> milestone.after().toSeconds() - session.playtime)
            .filter(left -> left > 0)
            .min()
            .orElse(-1);
        views.put(session.uuid, new View(session.playtime, session.streak,
            session.lastDaily, next));
    }

    // --- activity signals ------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        active(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        active(event.getPlayer());
    }

    private void active(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // Chat events arrive off the main thread; activity is read once and is null until the data
        // loads.
        Activity activity = session == null ? null : session.activity;
        if (activity != null) {
            activity.active();
        }
    }

    // --- milestones ------------------------------------------------------------------

    private void checkMilestones(Session session) {
        for (PluginConfig.Milestone milestone : config.milestones()) {
            // The id is added before the storage claim, so later ticks do not send a second claim
            // while this one is pending.
            if (session.playtime < milestone.after().toSeconds()
                || !session.milestones.add(milestone.id())) {
                continue; // below the threshold, or already granted
            }
            // Storage decides: false means the milestone was already recorded there, and nothing
            // is paid again.
            then(storage.claimMilestone(session.uuid, milestone.id(), clock.instant()),
                (claimed, error) -> {
                    if (error != null) {
                        // Do NOT grant: the claim was not saved. Release the key
                        // so the next tick retries.
                        session.milestones.remove(milestone.id());
                        storageWarning("Could not save milestone '" + milestone.id()
                            + "' of " + session.name + ": " + error.getMessage());
                    } else if (claimed) {
                        // Rewards run even if the player quit meanwhile; only the message needs
                        // them online.
                        runRewards(milestone.commands(), session.name);
                        Player player = getServer().getPlayer(session.uuid);
                        if (player != null) {
                            player.sendMessage(messages.get("milestone-reached",
                                Map.of("time", TimeFormat.format(milestone.after().toSeconds()))));
                        }
                    }
                });
        }
    }

    /**
     * Runs reward commands from the console with {@code %player%} replaced,
     * tolerating a leading slash.
     */
    void runRewards(List<String> commands, String playerName) {
        runRewards(commands, playerName, command ->
            getServer().dispatchCommand(getServer().getConsoleSender(), command), getLogger());
    }

    /**
     * Dispatch-injectable core of {@link #runRewards(List, String)}: each
     * substituted line is handed to {@code dispatch}, which reports whether it
     * ran. A line that fails or throws is logged and does not prevent the
     * remaining commands from running.
     */
    static void runRewards(List<String> commands, String playerName,
            Predicate<String> dispatch, Logger log) {
        for (String command : commands) {
            // Every occurrence is replaced; then a single leading slash is stripped.
            String line = command.replace("%player%", playerName);
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            try {
                if (!dispatch.test(line)) {
                    log.warning("Reward command failed or does not exist: " + line);
                }
            } catch (RuntimeException e) {
                log.warning("Reward command threw an error: " + line + " (" + e + ")");
            }
        }
    }

    // --- daily logins ----------------------------------------------------------------

    void openDaily(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.loaded) {
            player.sendMessage(messages.get("not-loaded"));
            return;
        }
        var menu = new DailyMenu(messages.get("gui-title"));
        render(menu, session);
        player.openInventory(menu.getInventory());
    }

    /** Renders the menu from the session's next claimable day and streak. */
    private void render(DailyMenu menu, Session session) {
        int next = DailyStreak.next(session.lastDaily, session.streak, today());
        // When next is 0 no day is claimable and the stored streak is the claimed count; otherwise
        // every day before next counts as claimed (next=4 shows 3 claimed).
        int claimed = next == 0 ? session.streak : next - 1;
        menu.render(messages, config.dailyRewards(), claimed, next);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMenuClick(InventoryClickEvent event) {
        // getHolder(false) identifies the menu without taking a block-state snapshot.
        if (!(event.getInventory().getHolder(false) instanceof DailyMenu menu)) {
            return;
        }
        // Every click inside the menu is cancelled — including clicks on the
        // player's own inventory half and shift-clicks; nothing ever moves.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.loaded) {
            // No loaded session: the click is already cancelled, nothing else to do.
            return;
        }
        // Raw slots at or past the menu size belong to the player's own inventory and map to no
        // day.
        int clicked = event.getRawSlot() < event.getInventory().getSize()
            ? DailyMenu.day(event.getRawSlot()) : 0;
        int next = DailyStreak.next(session.lastDaily, session.streak, today());
        // Only the exact next day is claimable, and not while an earlier claim is still being
        // saved.
        if (clicked == 0 || clicked != next || session.claiming) {
            render(menu, session); // resync the view
            player.updateInventory();
            return;
        }
        claimDaily(player, session, next);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMenuDrag(InventoryDragEvent event) {
        // Drags raise their own event, not a click, so they are cancelled here.
        if (event.getInventory().getHolder(false) instanceof DailyMenu) {
            event.setCancelled(true);
        }
    }

    private void claimDaily(Player player, Session session, int day) {
        // Set before then(), since an already-complete future runs the callback inline and clears
        // it.
        session.claiming = true;
        // Captured when the claim is issued, so a claim made just before midnight records that
        // day.
        LocalDate today = today();
        then(storage.claimDaily(session.uuid, today, day), (claimed, error) -> {
            session.claiming = false;
            if (error != null) {
                getLogger().warning("Could not save the daily reward of " + session.name
                    + ": " + error.getMessage());
                player.sendMessage(messages.get("daily-failed"));
                return;
            }
            // Claimed now or earlier, today's reward is taken.
            session.lastDaily = today;
            if (!claimed) {
                // Storage reports today's reward as already claimed: no payout
                // and no streak change.
                player.sendMessage(messages.get("daily-already"));
            } else {
                // The streak becomes the claimed day number.
                session.streak = day;
                if (!player.isOnline()) {
                    getLogger().info(session.name + " left before the daily reward was saved; "
                        + "giving it anyway.");
                }
                // day is 1-based; day 3 pays the rewards at index 2.
                runRewards(config.dailyRewards().get(day - 1).commands(), session.name);
                player.sendMessage(messages.get("daily-claimed", Map.of("day", day)));
            }
            // Republish and, when the menu is still open for this session,
            // re-render — whether or not this claim won.
            if (sessions.get(session.uuid) == session) {
                publish(session);
                DailyMenu open = DailyMenu.openMenu(player);
                if (open != null) {
                    render(open, session);
                }
            }
        });
    }

    // --- playtime display ------------------------------------------------------------

    void showOwnPlaytime(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !session.loaded) {
            player.sendMessage(messages.get("not-loaded"));
            return;
        }
        // Live total: stored playtime plus what has not been written yet.
        player.sendMessage(messages.get("playtime-self", timePlaceholders(session.playtime)));
    }

    void showPlaytime(CommandSender sender, String name) {
        // Only an exact online name uses the live total; anything else is looked up in storage.
        Player online = getServer().getPlayerExact(name);
        Session session = online == null ? null : sessions.get(online.getUniqueId());
        if (session != null && session.loaded) {
            sender.sendMessage(messages.get("playtime-other", withPlayer(session.name,
                session.playtime)));
            return;
        }
        then(storage.find(name), (found, error) -> {
            if (error != null) {
                sender.sendMessage(messages.get("lookup-failed"));
            } else if (found.isEmpty()) {
                sender.sendMessage(messages.get("player-unknown", Map.of("player", name)));
            } else {
                sender.sendMessage(messages.get("playtime-other",
                    withPlayer(found.get().name(), found.get().playtime())));
            }
        });
    }

    void showTop(CommandSender sender) {
        // Read once so the list cannot change midway through the output.
        List<Storage.TopEntry> entries = top;
        if (entries.isEmpty()) {
            sender.sendMessage(messages.get("top-empty"));
            return;
        }
        sender.sendMessage(messages.get("top-header"));
        for (int i = 0; i < entries.size(); i++) {
            sender.sendMessage(messages.get("top-line", Map.of(
                "rank", i + 1,
                "player", entries.get(i).name(),
                "time", TimeFormat.format(entries.get(i).playtime()))));
        }
    }

    // --- administration ----------------------------------------------------------------

    /**
     * Sets ({@code seconds} given) or resets ({@code seconds} null) a player's
     * playtime. Targets with a session update it immediately so the next flush
     * cannot restore the old total. Other targets are resolved through
     * {@link Storage#find(String)}; unknown targets are rejected.
     */
    void adminChange(CommandSender sender, String name, Long seconds) {
        Player online = getServer().getPlayerExact(name);
        Session session = online == null ? null : sessions.get(online.getUniqueId());
        // A session counts even while unloaded; applyChange handles its pending load.
        if (session != null) {
            applyChange(sender, session.uuid, session.name, seconds);
            return;
        }
        then(storage.find(name), (found, error) -> {
            if (error != null) {
                sender.sendMessage(messages.get("admin-failed", Map.of("error", String.valueOf(error.getMessage()))));
            } else if (found.isEmpty()) {
                sender.sendMessage(messages.get("player-unknown", Map.of("player", name)));
            } else if (storage == null) {
                // Found while onDisable drains the callbacks: storage has closed, so nothing changes.
                sender.sendMessage(messages.get("admin-failed", Map.of("error", "storage is closed")));
            } else {
                applyChange(sender, found.get().uuid(), found.get().name(), seconds);
            }
        });
    }

    private void applyChange(CommandSender sender, UUID uuid, String name, Long seconds) {
        // The write is issued first; the in-memory session is changed without waiting for it.
        CompletableFuture<Void> write = seconds == null
            ? storage.reset(uuid) : storage.setPlaytime(uuid, seconds);
        Session session = sessions.get(uuid);
        if (session != null) {
            // Update the live session too, so its next save cannot undo the change.
            session.playtime = seconds == null ? 0 : seconds;
            session.unsaved = 0;
            if (seconds == null) {
                // A reset also clears the daily streak and the milestones.
                session.streak = 0;
                session.lastDaily = null;
                session.milestones.clear();
            }
            // A load still in flight may return the old data; load again.
            if (!session.loaded && session.loading != null) {
                startLoad(session, storage.load(uuid, name, clock.instant()));
            }
            if (session.loaded) {
                publish(session);
            }
        }
        then(write, (done, error) -> {
            if (error != null) {
                sender.sendMessage(messages.get("admin-failed", Map.of("error", String.valueOf(error.getMessage()))));
                return;
            }
            // Refreshed only after the write succeeds, so the stored top list includes the change;
            // a write that landed during onDisable finds storage already closed.
            if (storage != null) {
                refreshTop();
            }
            if (seconds == null) {
                sender.sendMessage(messages.get("reset-done", Map.of("player", name)));
            } else {
                sender.sendMessage(messages.get("set-done", withPlayer(name, seconds)));
            }
        });
    }

    // --- placeholders ----------------------------------------------------------------

    private static Map<String, Object> timePlaceholders(long seconds) {
        // hours is truncated: 5400 seconds gives 1.
        return Map.of("time", TimeFormat.format(seconds), "hours", seconds / 3600);
    }

    private static Map<String, Object> withPlayer(String name, long seconds) {
        return Map.of("player", name, "time", TimeFormat.format(seconds),
            "hours", seconds / 3600);
    }

    /**
     * Re-reads config.yml and messages.yml and swaps the values in; an invalid
     * file keeps the previous values. Returns the error (file name and reason),
     * or null on success; storage is not reopened — changing the storage type
     * needs a restart, and the reload states that.
     */
    String reloadFiles() {
        YamlConfiguration newConfig;
        YamlConfiguration newMessages;
        try {
            newConfig = loadYaml("config.yml");
            newMessages = loadYaml(MESSAGES_FILE);
        } catch (InvalidConfigurationException e) {
            // Exceptions from loadYaml always carry a cause.
            getLogger().warning(e.getMessage() + System.lineSeparator() + e.getCause().getMessage());
            return e.getMessage();
        }
        newMessages.setDefaults(bundledMessages);
        var parsed = PluginConfig.parse(newConfig, getLogger()::warning);
        // A non-null storage means this is a reload after startup, not the initial load in
        // onEnable.
        if (storage != null && !parsed.storageType().equals(config.storageType())) {
            getLogger().warning("storage.type changed: restart the server to apply it.");
        }
        // Swapped only after both files loaded, so a bad file leaves the previous values in place.
        config = parsed;
        messages = new Messages(newMessages);
        return null;
    }

    private YamlConfiguration loadYaml(String name) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // A missing file fails with an IOException and is reported like a parse error.
            yaml.load(new File(getDataFolder(), name));
            return yaml;
        } catch (IOException | InvalidConfigurationException e) {
            // Only the first line of a possibly multi-line parser message is kept for the returned
            // reason.
            String reason = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            throw new InvalidConfigurationException(name + ": " + reason, e);
        }
    }

    /** Everything the placeholder engine needs about one player. */
    public record View(long playtime, int streak, LocalDate lastDaily,
            long nextMilestoneIn) {}

    /** A join's in-flight prefetch; {@code stale} once its player quit. */
    private static final class Preload {
        final Instant created;
        /**
         * Written on the login thread and read on the main thread.
         */
        volatile CompletableFuture<Storage.PlayerData> future;
        volatile boolean stale;

        Preload(Instant created) {
            this.created = created;
        }
    }
}
