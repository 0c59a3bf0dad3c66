// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ItemMeta {
    private Component name = Component.empty();
    private List<Component> lore = List.of();

    public void itemName(Component itemName) {
        this.name = itemName;
    }

    public void lore(List<Component> lines) {
        this.lore = List.copyOf(lines);
    }

    /** Host side: the name, then each lore line after a bar. */
    @Override
    public String toString() {
        var plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder("\"" + plain.serialize(name) + "\"");
        lore.forEach(line -> text.append(" | ").append(plain.serialize(line)));
        return text.toString();
    }
}
