// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String node);

    String getName();
}
