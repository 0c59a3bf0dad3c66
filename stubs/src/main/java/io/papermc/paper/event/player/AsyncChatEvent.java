// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** Fired off the main thread when a player chats. */
public class AsyncChatEvent extends PlayerEvent {
    public AsyncChatEvent(Player player) {
        super(player);
    }
}
