// The stand-in server's console start: not Paper's code. Loads the plug-in jar named on the
// command line and carries out one console line from standard input at a time.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Console {

    /** A line is taken every five ticks, so storage replies to the last one can land first. */
    private static final int TICKS_PER_LINE = 5;

    private Console() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin-server.jar PLUGIN.jar");
            System.exit(2);
        }
        printLogToStandardOutput();
        // Unlike Bukkit, where Server is an interface the running server supplies, this stub's
        // Server is built directly from a directory path, and this loop drives it through its own
        // load, tick, join, chat and similar calls.
        var server = new Server(Path.of(""));
        server.load(new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                Console.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e.getMessage());
            }
            // The end of input stops the server.
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        for (long tick = 1; ; tick++) {
            long start = System.nanoTime();
            server.tick();
            String line = tick % TICKS_PER_LINE == 0 ? lines.poll() : null;
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line);
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                run(server, line.trim());
            }
            // 20 ticks a second.
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    private static void run(Server server, String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" +");
        String rest = String.join(" ", Arrays.asList(words).subList(Math.min(2, words.length), words.length));
        if (words.length >= 2 && words[1].startsWith("/")) {
            Player player = online(server, words[0]);
            if (player != null) {
                String command = String.join(" ", Arrays.asList(words).subList(1, words.length));
                server.command(player, command.substring(1));
            }
            return;
        }
        if (words.length < 2) {
            System.out.println("Unknown console line: " + line);
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> server.op(words[1]);
            case "papi" -> System.out.println("[" + words[1] + "] papi: "
                    + server.placeholders(server.offlinePlayer(words[1]), rest));
            default -> {
                Player player = online(server, words[1]);
                if (player == null) {
                    return;
                }
                switch (words[0]) {
                    case "move" -> player.move();
                    case "chat" -> server.chat(player, rest);
                    case "click" -> server.click(player, Integer.parseInt(rest.trim()));
                    case "drag" -> server.drag(player, Integer.parseInt(rest.trim()));
                    case "tab" -> System.out.println("[" + words[1] + "] tab: "
                            + server.tab(player, rest.startsWith("/") ? rest.substring(1) : rest));
                    default -> System.out.println("Unknown console line: " + line);
                }
            }
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            System.out.println(name + " is not online");
        }
        return player;
    }

    /** Log records as lines on standard output, beside the messages. */
    private static void printLogToStandardOutput() {
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] "
                        + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }
}
