// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.event.player;

import java.util.UUID;

/** Fired on a login thread of its own before the player joins; the join waits for it. */
public class AsyncPlayerPreLoginEvent {
    public enum Result { ALLOWED }

    private final String name;
    private final UUID uuid;

    public AsyncPlayerPreLoginEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public Result getLoginResult() {
        return Result.ALLOWED;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }
}
