/*
 * Turns a loaded config.yml into one immutable settings record. parse reads the MySQL login, time
 * zone, milestones, daily rewards and three durations, and each falls back to the matching field
 * of DEFAULT. An invalid value does not throw; it goes as text to the warning consumer, and
 * loading carries on with the other settings. Durations are read by TimeFormat.parse. The daily
 * table is taken whole only when it has exactly DailyStreak.DAYS entries. The helpers duration and
 * commands share no state with parse or with each other.
 */
package cz.torritia.playrewards.config;

import cz.torritia.playrewards.logic.DailyStreak;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;

/** The settings of config.yml; a missing or invalid value takes the one in {@link #DEFAULT}. */
public record PluginConfig(String storageType, MySql mysql, ZoneId timezone, Duration saveInterval,
        Duration topRefresh, Duration afkTimeout, boolean countAfk, List<Milestone> milestones,
        List<DailyReward> dailyRewards) {

    /** What an empty config.yml gives. */
    public static final PluginConfig DEFAULT = new PluginConfig("sqlite",
            new MySql("jdbc:mysql://localhost:3306/minecraft", "minecraft", ""), ZoneId.of("UTC"),
            Duration.ofSeconds(60), Duration.ofMinutes(5), Duration.ofMinutes(5), false, List.of(),
            Collections.nCopies(DailyStreak.DAYS, new DailyReward("<gray>nothing</gray>", List.of())));

    public record MySql(String url, String username, String password) {

        /** The start logs this text, so the password stays out of it. */
        @Override
        public String toString() {
            return url + " as " + username;
        }
    }

    /** Paid once, when a player's playtime reaches {@code after}. */
    public record Milestone(String id, Duration after, List<String> commands) {}

    /** One day of the daily streak; the description is MiniMessage text shown in the menu. */
    public record DailyReward(String description, List<String> commands) {}

    /** Reads every setting; each invalid one is reported to {@code warning} and keeps its default. */
    public static PluginConfig parse(final YamlConfiguration yaml, final Consumer<String> warning) {
        // Each login field falls back on its own, so a file that sets only the URL still gets the
        // default username and password.
        final MySql mysql = new MySql(yaml.getString("storage.mysql.url", DEFAULT.mysql.url),
                yaml.getString("storage.mysql.username", DEFAULT.mysql.username),
                yaml.getString("storage.mysql.password", DEFAULT.mysql.password));

        // An absent timezone key keeps UTC without a warning, and only a present but unreadable
        // zone id warns. The warning names the default because timezone is not reassigned when
        // ZoneId.of throws.
        ZoneId timezone = DEFAULT.timezone;
        final String zone = yaml.getString("timezone", null);
        if (zone != null) {
            try {
                timezone = ZoneId.of(zone);
            } catch (final DateTimeException e) {
                warning.accept("timezone: unknown time zone '" + zone + "', using " + timezone);
            }
        }

        final List<Milestone> milestones = new ArrayList<>();
        // getMapList yields only the list items that are maps, so a bare string under milestones
        // is dropped without reaching the warning below.
        for (final Map<?, ?> entry : yaml.getMapList("milestones")) {
            final Object id = entry.get("id");
            // String.valueOf lets 'after' be written as text or as a number. 10h parses, but a
            // bare 36000 has no unit, so TimeFormat gives null.
            final Duration after = entry.get("after") == null ? null : TimeFormat.parse(String.valueOf(entry.get("after")));
            // A missing id and an unreadable duration are reported the same way. The entry is
            // skipped and the rest still load; duplicate ids are not checked.
            if (id == null || after == null) {
                warning.accept("milestones: an entry needs an id and an 'after' such as 10h, skipped: " + entry);
                continue;
            }
            milestones.add(new Milestone(String.valueOf(id), after, commands(entry)));
        }

        // Entries become days in file order. An entry without a description gets no text rather
        // than the default description.
        List<DailyReward> daily = yaml.getMapList("daily-rewards").stream()
                .map(entry -> new DailyReward(entry.get("description") == null ? ""
                        : String.valueOf(entry.get("description")), commands(entry)))
                .toList();
        // An absent key takes the defaults silently. A present list of any other size warns and is
        // replaced as a whole, so days are never partly defaulted.
        if (yaml.get("daily-rewards") == null) {
            daily = DEFAULT.dailyRewards;
        } else if (daily.size() != DailyStreak.DAYS) {
            warning.accept("daily-rewards: needs " + DailyStreak.DAYS + " days, found " + daily.size()
                    + "; using the default rewards");
            daily = DEFAULT.dailyRewards;
        }

        // storage.type is passed through unchecked, so the caller must reject unknown values.
        // getBoolean returns the default for a non-boolean count-afk without warning. List.copyOf
        // freezes the milestones.
        return new PluginConfig(yaml.getString("storage.type", DEFAULT.storageType), mysql, timezone,
                duration(yaml, "save-interval", DEFAULT.saveInterval, warning),
                duration(yaml, "top-refresh", DEFAULT.topRefresh, warning),
                duration(yaml, "afk-timeout", DEFAULT.afkTimeout, warning),
                yaml.getBoolean("count-afk", DEFAULT.countAfk), List.copyOf(milestones), daily);
    }

    /**
     * An absent key returns the fallback silently, while a present one that TimeFormat cannot read
     * warns. Example: '90' has no unit, so the warning ends "using 1m", the 60-second default
     * formatted. Note that "0s" parses to a zero duration and is accepted.
     */
    private static Duration duration(final YamlConfiguration yaml, final String path, final Duration fallback,
            final Consumer<String> warning) {
        final String text = yaml.getString(path, null);
        if (text == null) {
            return fallback;
        }
        final Duration parsed = TimeFormat.parse(text);
        if (parsed == null) {
            warning.accept(path + ": '" + text + "' is not a duration such as 1h 30m; using "
                    + TimeFormat.format(fallback.toSeconds()));
            return fallback;
        }
        return parsed;
    }

    /**
     * A missing or non-list commands value gives no commands instead of an error. Each item is
     * stringified, so a number in the list becomes command text.
     */
    private static List<String> commands(final Map<?, ?> entry) {
        return entry.get("commands") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

}
