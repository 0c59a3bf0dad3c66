// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** What a player has open: a menu on top, or (CRAFTING, no top) only their own inventory. */
public class InventoryView {
    private final InventoryType type;
    private final Inventory top;

    public InventoryView(InventoryType type, Inventory top) {
        this.type = type;
        this.top = top;
    }

    public InventoryType getType() {
        return type;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
