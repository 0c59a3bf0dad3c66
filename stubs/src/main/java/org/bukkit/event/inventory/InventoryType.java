// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.event.inventory;

/** CRAFTING is the player's own view, open when no other inventory is. */
public enum InventoryType {
    CHEST, CRAFTING
}
