// Stand-in for Paper's server, written from the plug-in's own calls; not Paper's code. It loads a
// plug-in, runs its events, scheduler, commands, menus and placeholders on one main thread.
package org.bukkit;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-z0-9]+)_([^%]+)%");

    private final Path root;
    /** The thread that created the server is its main thread and must call tick. */
    private final Thread primary = Thread.currentThread();
    private final Logger logger = Logger.getLogger("Server");
    private final PluginManager pluginManager = new PluginManager(logger);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final Commands commands = new Commands();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    /** Permission defaults from the loaded plug-ins' descriptors: true, false, op or not op. */
    private final Map<String, String> permissions = new HashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** A server whose plug-ins keep their data in {@code root}/plugins/NAME. */
    public Server(Path root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    // --- what plug-ins call ----------------------------------------------------------

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot copy, whereas Bukkit's getOnlinePlayers is a live view that reflects later
        // joins and quits.
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line (no slash) for the sender; false when no command takes it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (sender == console) {
            System.out.println("dispatch: " + line);
        }
        if (commands.execute(new CommandSourceStack(sender), line)) {
            return true;
        }
        // Beyond the plug-in's tree only say and give are known here; other game commands answer
        // unknown, unlike on a real server.
        String[] words = line.trim().split(" +");
        // The game's own commands, carried out by saying what they did.
        if (sender.hasPermission("minecraft.command." + words[0])) {
            if (words[0].equals("say") && words.length > 1) {
                Component said = Component.text("[" + sender.getName() + "] "
                        + line.trim().substring(4));
                online.values().forEach(player -> player.sendMessage(said));
                console.sendMessage(said);
                return true;
            }
            if (words[0].equals("give") && words.length >= 3) {
                Player target = getPlayerExact(words[1]);
                if (target == null) {
                    sender.sendMessage(Component.text("No player was found"));
                    return false;
                }
                String amount = words.length > 3 ? words[3] : "1";
                sender.sendMessage(Component.text("Gave " + amount + " [" + words[2] + "] to "
                        + target.getName()));
                return true;
            }
        }
        sender.sendMessage(Component.text("Unknown or incomplete command: " + line));
        return false;
    }

    // --- the host's side: what the console and the tests drive ------------------------

    /** Loads and enables the plug-in whose plugin.yml and classes the loader finds. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> descriptor;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            descriptor = new Yaml().load(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("plugin.yml: " + e.getMessage(), e);
        }
        if (descriptor.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, values) -> permissions.put(String.valueOf(node),
                    String.valueOf(((Map<?, ?>) values).get("default"))));
        }
        String name = String.valueOf(descriptor.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(descriptor.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta(name, String.valueOf(descriptor.get("version"))),
                root.resolve("plugins").resolve(name).toFile(), loader);
        plugins.add(plugin);
        if (pluginManager.enablePlugin(plugin)) {
            plugin.getLifecycleManager().fireCommands(commands);
        }
        return plugin;
    }

    /** One tick: due tasks run, then changed menus are printed. */
    public void tick() {
        scheduler.tick();
        for (Player player : online.values()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top != null && top.takeChanged()) {
                printMenu(player);
            }
        }
    }

    /** Pre-login on a thread of its own, awaited as the connection would be; then the join. */
    public Player join(String name) {
        Player earlier = getPlayerExact(name);
        if (earlier != null) {
            quit(earlier.getName());
        }
        Player player = offlinePlayer(name);
        await(new Thread(() -> pluginManager.callEvent(
                new AsyncPlayerPreLoginEvent(name, player.getUniqueId())), "Login " + name));
        online.put(player.getUniqueId(), player);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player.getUniqueId());
            player.disconnect();
            logger.info(name + " left the game");
        }
    }

    /** The player as the server knows them, online or not (an offline-mode UUID). */
    public Player offlinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new Player(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public void op(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
    }

    public boolean isOp(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Chat events come off the main thread, as on a real server. */
    public void chat(Player player, String text) {
        System.out.println("<" + player.getName() + "> " + text);
        await(new Thread(() -> pluginManager.callEvent(new AsyncChatEvent(player)), "Chat"));
    }

    /** A player types a command (no slash). */
    public void command(Player player, String line) {
        // The event's outcome is ignored and the command always runs; on Paper a cancelled
        // PlayerCommandPreprocessEvent stops the command, and a listener can rewrite its message.
        pluginManager.callEvent(new PlayerCommandPreprocessEvent(player));
        dispatchCommand(player, line);
    }

    public void click(Player player, int slot) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top != null) {
            // Only the event is fired: no item moves whether or not it is cancelled, unlike a real
            // server, where an uncancelled click acts on the items.
            pluginManager.callEvent(new InventoryClickEvent(top, player, slot));
        }
    }

    public void drag(Player player, int slot) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top != null) {
            var drag = new InventoryDragEvent(top);
            pluginManager.callEvent(drag);
            System.out.println("[" + player.getName() + "] drag on slot " + slot
                    + (drag.isCancelled() ? " cancelled" : " went through"));
        }
    }

    /** Tab completion of a command line (no slash) whose last word is being typed. */
    public List<String> tab(CommandSender sender, String line) {
        return commands.suggest(new CommandSourceStack(sender), line);
    }

    /** Host side of PlaceholderAPI: fills %identifier_params% from the registered expansions. */
    public String placeholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }

    public void registerExpansion(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier(), expansion);
    }

    public void unregisterExpansion(PlaceholderExpansion expansion) {
        expansions.remove(expansion.getIdentifier(), expansion);
    }

    /** Disables every plug-in while the players are still online, as a server stop does. */
    public void stop() {
        plugins.forEach(pluginManager::disablePlugin);
    }

    public boolean permitted(String node, boolean op) {
        return switch (permissions.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Prints a message as received, and gives back its plain text. */
    public String print(String who, Component message) {
        String plain = PlainTextComponentSerializer.plainText().serialize(message);
        System.out.println("[" + who + "] " + plain);
        return plain;
    }

    public void printMenu(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println("[" + player.getName() + "] menu \""
                + PlainTextComponentSerializer.plainText().serialize(top.title()) + "\":");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) {
                System.out.println("  slot " + slot + ": " + top.getItem(slot));
            }
        }
    }

    private static void await(Thread thread) {
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
