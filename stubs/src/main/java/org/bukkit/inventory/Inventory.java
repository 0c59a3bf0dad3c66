// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** A menu's slots, with the holder and title it was created with. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;
    /** Set by setItem, so the console can print a menu again once it changed. */
    private boolean changed;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
        changed = true;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public Component title() {
        return title;
    }

    /** Host side: whether setItem ran since the last call. */
    public boolean takeChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }
}
