// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player of the stand-in server: a name, a place, received messages and an open menu. */
public class Player implements HumanEntity, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile Location location = new Location(0, 64, 0);
    private Inventory open;
    private volatile boolean online = true;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(Component message) {
        received.add(server.print(name, message));
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permitted(node, server.isOp(name));
    }

    public InventoryView openInventory(Inventory inventory) {
        open = inventory;
        inventory.takeChanged();
        server.printMenu(this);
        return getOpenInventory();
    }

    public InventoryView getOpenInventory() {
        return open == null ? new InventoryView(InventoryType.CRAFTING, null)
                : new InventoryView(InventoryType.CHEST, open);
    }

    public void closeInventory() {
        open = null;
    }

    public void updateInventory() {
        // The console shows a menu whenever its slots change, so there is nothing to resend.
    }

    /** Host side: the plain text of every message this player received. */
    public List<String> received() {
        return received;
    }

    /** Host side: one block further east. */
    public void move() {
        location = new Location(location.x() + 1, location.y(), location.z());
    }

    /** Host side: the player left. */
    public void disconnect() {
        online = false;
        open = null;
    }
}
