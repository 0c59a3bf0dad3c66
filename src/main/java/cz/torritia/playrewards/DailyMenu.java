/*
 * Builds a nine-slot chest inventory that shows one icon per streak day, and makes the menu its
 * own holder so a player's open view can be recognised as this menu. `render` places day N at slot
 * `FIRST_SLOT + N - 1`, and `day` turns a clicked raw slot back into a day number, so both depend
 * on the same offset.
 */
package cz.torritia.playrewards;

import cz.torritia.playrewards.config.Messages;
import cz.torritia.playrewards.config.PluginConfig;
import cz.torritia.playrewards.logic.DailyStreak;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The daily rewards chest view; owns its inventory so it can be recognised as the holder. */
final class DailyMenu implements InventoryHolder {

    /**
     * With an offset of 1, day 1 sits in slot 1 and slot 0 stays empty.
     */
    private static final int FIRST_SLOT = 1;

    private final Inventory inventory;

    DailyMenu(Component title) {
        inventory = Bukkit.createInventory(this, 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    static DailyMenu openMenu(Player player) {
        InventoryView view = player.getOpenInventory();
        // Returns null unless the top inventory of the player's open chest view belongs to a
        // `DailyMenu`.
        return view.getType() == InventoryType.CHEST
                && view.getTopInventory().getHolder(false) instanceof DailyMenu menu
                ? menu : null;
    }

    /**
     * Example: raw slot 3 gives day 3, and raw slot 0 gives 0; 0 also stands for any slot past
     * `DailyStreak.DAYS`, meaning no day.
     */
    static int day(int rawSlot) {
        int day = rawSlot - FIRST_SLOT + 1;
        return day >= 1 && day <= DailyStreak.DAYS ? day : 0;
    }

    void render(Messages messages, List<PluginConfig.DailyReward> rewards, int claimed, int available) {
        for (int day = 1; day <= DailyStreak.DAYS; day++) {
            // `available` is tested first, so it wins even when it is at or below `claimed`; with
            // claimed 2 and available 3, days 1 and 2 are claimed, day 3 is available and later
            // days are locked.
            String state = day == available ? "available" : day <= claimed ? "claimed" : "locked";
            Material material = switch (state) {
                case "available" -> Material.CHEST;
                case "claimed" -> Material.LIME_STAINED_GLASS_PANE;
                default -> Material.GRAY_STAINED_GLASS_PANE;
            };

            // Rewards are read at index `day - 1`, so the list must hold at least `DAYS` entries
            // or `get` throws.
            Map<String, Object> placeholders = Map.of(
                    "day", day,
                    "reward", MiniMessage.miniMessage().deserialize(rewards.get(day - 1).description()));

            // The stack amount equals the day, so the item count shows the day number.
            ItemStack icon = ItemStack.of(material, day);
            icon.editMeta(meta -> {
                meta.itemName(messages.get("gui-" + state + "-name", placeholders));
                // Italic is turned off unless a line sets it itself, since item lore otherwise
                // renders italic.
                meta.lore(messages.lines("gui-" + state + "-lore", placeholders).stream()
                        .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                        .toList());
            });
            inventory.setItem(FIRST_SLOT + day - 1, icon);
        }
    }
}
