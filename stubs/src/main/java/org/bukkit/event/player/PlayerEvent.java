// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** An event about one online player. */
public abstract class PlayerEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
