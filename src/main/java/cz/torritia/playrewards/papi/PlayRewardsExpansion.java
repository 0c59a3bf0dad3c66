/*
 * Resolves PlaceholderAPI placeholders under the playrewards identifier from data the plugin
 * already holds. onRequest first tries the top_N_name or top_N_time form against plugin.top(),
 * then fetches the player's view for the per-player keys. A missing player, view or rank gives an
 * empty string, while an unknown key gives null.
 */
package cz.torritia.playrewards.papi;

import cz.torritia.playrewards.PlayRewardsPlugin;
import cz.torritia.playrewards.config.TimeFormat;
import cz.torritia.playrewards.logic.DailyStreak;
import cz.torritia.playrewards.storage.Storage;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public final class PlayRewardsExpansion extends PlaceholderExpansion {

    /**
     * One or two digits only, so top_05_time means rank 5, while top_100_name does not match and
     * falls to the switch, which returns null.
     */
    private static final Pattern TOP = Pattern.compile("top_(\\d{1,2})_(name|time)");

    private final PlayRewardsPlugin plugin;

    private final String version;

    public PlayRewardsExpansion(final PlayRewardsPlugin plugin) {
        this.plugin = plugin;
        this.version = plugin.getPluginMeta().getVersion();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "playrewards";
    }

    @Override
    public @NotNull String getAuthor() {
        return "example-author";
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(final OfflinePlayer player, final @NotNull String params) {
        // Root locale keeps matching case-insensitive whatever the server's default locale is.
        final String key = params.toLowerCase(Locale.ROOT);

        final Matcher top = TOP.matcher(key);
        if (top.matches()) {
            final int rank = Integer.parseInt(top.group(1));
            final List<Storage.TopEntry> entries = plugin.top();
            // Rank 0 and ranks past the list size give an empty string instead of an index error.
            if (rank < 1 || rank > entries.size()) {
                return "";
            }
            final Storage.TopEntry entry = entries.get(rank - 1);
            return top.group(2).equals("name") ? entry.name() : TimeFormat.format(entry.playtime());
        }

        // With no player, the view stays null and every per-player key below gives an empty
        // string.
        final PlayRewardsPlugin.View view = player == null ? null : plugin.view(player.getUniqueId());
        return switch (key) {
            case "playtime" -> view == null ? "" : TimeFormat.format(view.playtime());
            // Whole hours rounded down: 7199 seconds gives 1.
            case "hours" -> view == null ? "" : String.valueOf(view.playtime() / 3600);
            case "streak" -> view == null ? "" : String.valueOf(DailyStreak.current(view.lastDaily(), view.streak(),
                    plugin.today()));
            case "daily_available" -> view == null ? "" : String.valueOf(available(view, plugin.today()));
            // A negative value from the view gives an empty string.
            case "next_milestone" -> view == null || view.nextMilestoneIn() < 0 ? "" :
                    TimeFormat.format(view.nextMilestoneIn());
            default -> null;
        };
    }

    /**
     * True when next returns a cycle position above 0, meaning nothing was claimed today yet.
     */
    private static boolean available(final PlayRewardsPlugin.View view, final LocalDate today) {
        return DailyStreak.next(view.lastDaily(), view.streak(), today) > 0;
    }

}
