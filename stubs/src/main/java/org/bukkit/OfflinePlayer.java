// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
