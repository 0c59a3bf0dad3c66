// Stand-in for PlaceholderAPI's API, written from the plug-in's own calls; not its code.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value for params, or null when this expansion does not know them. */
    public abstract String onRequest(OfflinePlayer player, String params);

    public boolean register() {
        Bukkit.getServer().registerExpansion(this);
        return true;
    }

    public void unregister() {
        Bukkit.getServer().unregisterExpansion(this);
    }
}
