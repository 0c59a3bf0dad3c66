// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.inventory;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material material;
    private final int amount;
    private final ItemMeta meta = new ItemMeta();

    private ItemStack(Material material, int amount) {
        this.material = material;
        this.amount = amount;
    }

    public static ItemStack of(Material material, int amount) {
        return new ItemStack(material, amount);
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        editor.accept(meta);
        return true;
    }

    /** Host side: material, amount, name and lore lines, as the console prints a slot. */
    @Override
    public String toString() {
        return material + " x" + amount + " " + meta;
    }
}
