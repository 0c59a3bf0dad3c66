/*
 * Builds three Brigadier command trees, for `/playtime`, `/daily` and `/playrewards`, and hands
 * all real work to the plugin. Each node is gated by a permission predicate checked against the
 * sender. The player argument suggests online names but accepts any single word, so names not
 * currently online still reach the plugin. Executors report problems to the sender as messages and
 * return `OK` either way.
 */
package cz.torritia.playrewards;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import cz.torritia.playrewards.config.TimeFormat;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Brigadier command tree for the plugin's player and admin commands. */
final class PlayRewardsCommand {

    /**
     * The value returned to Brigadier as the command result; it is `OK` even when the action
     * failed.
     */
    private static final int OK = 1;

    private final PlayRewardsPlugin plugin;

    PlayRewardsCommand(PlayRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Bare `/playtime` shows the caller's own time, `top` shows the leaderboard, and a player word
     * shows someone else's time. Brigadier prefers a matching literal over an argument, so the
     * word "top" always reaches the leaderboard.
     */
    LiteralCommandNode<CommandSourceStack> playtime() {
        return Commands.literal("playtime")
                .requires(permission("playrewards.playtime"))
                .executes(ctx -> {
                    Player player = player(ctx);
                    if (player != null) {
                        plugin.showOwnPlaytime(player);
                    }
                    return OK;
                })
                .then(Commands.literal("top")
                        .requires(permission("playrewards.top"))
                        .executes(ctx -> {
                            plugin.showTop(sender(ctx));
                            return OK;
                        }))
                .then(playerArgument()
                        .requires(permission("playrewards.playtime.others"))
                        .executes(ctx -> {
                            plugin.showPlaytime(sender(ctx), StringArgumentType.getString(ctx, "player"));
                            return OK;
                        }))
                .build();
    }

    LiteralCommandNode<CommandSourceStack> daily() {
        return Commands.literal("daily")
                .requires(permission("playrewards.daily"))
                .executes(ctx -> {
                    Player player = player(ctx);
                    if (player != null) {
                        plugin.openDaily(player);
                    }
                    return OK;
                })
                .build();
    }

    /**
     * The admin permission sits on the root, so `reload`, `set <player> <time>` and `reset
     * <player>` all require it.
     */
    LiteralCommandNode<CommandSourceStack> admin() {
        return Commands.literal("playrewards")
                .requires(permission("playrewards.admin"))
                .then(Commands.literal("reload")
                        .executes(ctx -> reload(sender(ctx))))
                .then(Commands.literal("set")
                        .then(playerArgument()
                                .then(Commands.argument("time", StringArgumentType.word())
                                        .executes(this::set))))
                .then(Commands.literal("reset")
                        .then(playerArgument()
                                .executes(ctx -> {
                                    // A null seconds value asks the plugin to reset, whereas `set`
                                    // passes a number of seconds.
                                    plugin.adminChange(sender(ctx), StringArgumentType.getString(ctx, "player"), null);
                                    return OK;
                                })))
                .build();
    }

    /**
     * The predicate is evaluated for each command source, so permission changes apply without
     * rebuilding the tree.
     */
    private static Predicate<CommandSourceStack> permission(String node) {
        return source -> source.getSender().hasPermission(node);
    }

    private RequiredArgumentBuilder<CommandSourceStack, String> playerArgument() {
        return Commands.argument("player", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // Matching is a case-insensitive prefix test on lower-cased names; empty input
                    // suggests every online player.
                    String typed = builder.getRemainingLowerCase();
                    for (Player online : plugin.getServer().getOnlinePlayers()) {
                        if (online.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                            builder.suggest(online.getName());
                        }
                    }
                    return builder.buildFuture();
                });
    }

    private static CommandSender sender(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getSender();
    }

    /**
     * For a non-player sender such as the console, sends the players-only message and returns
     * null, so callers skip the action.
     */
    private Player player(CommandContext<CommandSourceStack> ctx) {
        if (sender(ctx) instanceof Player player) {
            return player;
        }
        sender(ctx).sendMessage(plugin.messages().get("players-only"));
        return null;
    }

    private int set(CommandContext<CommandSourceStack> ctx) {
        String input = StringArgumentType.getString(ctx, "time");
        // A null result means the text did not parse; the error message echoes the raw input back.
        Duration time = TimeFormat.parse(input);
        if (time == null) {
            sender(ctx).sendMessage(plugin.messages().get("time-invalid", Map.of("input", input)));
        } else {
            plugin.adminChange(sender(ctx), StringArgumentType.getString(ctx, "player"), time.toSeconds());
        }
        return OK;
    }

    private int reload(CommandSender sender) {
        // `reloadFiles` returns null on success; otherwise its text fills the error placeholder.
        String error = plugin.reloadFiles();
        sender.sendMessage(error == null
                ? plugin.messages().get("reload-success")
                : plugin.messages().get("reload-failed", Map.of("error", error)));
        return OK;
    }
}
