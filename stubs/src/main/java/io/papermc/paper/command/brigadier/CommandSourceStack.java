// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a Brigadier command. */
public class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
