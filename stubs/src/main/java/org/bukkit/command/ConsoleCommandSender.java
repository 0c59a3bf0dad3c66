// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/** The server console: it may do everything. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        received.add(server.print(getName(), message));
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** Host side: the plain text of every message the console received. */
    public List<String> received() {
        return received;
    }
}
