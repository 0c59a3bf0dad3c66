// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent {
    private final Inventory inventory;
    private final HumanEntity who;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, HumanEntity who, int rawSlot) {
        this.inventory = inventory;
        this.who = who;
        this.rawSlot = rawSlot;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Only stored here: unlike Paper, this stub gives no way to read the flag back.
     */
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
