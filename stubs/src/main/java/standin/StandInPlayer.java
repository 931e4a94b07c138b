// Stand-in for the Paper server: a player, kept with his inventory and place while offline.
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer(this);
    private final View crafting = new View(new StandInInventory(5, this, Component.text("Crafting")), this);
    private Location location;
    private View open; // null while no inventory window is open
    boolean online;

    StandInPlayer(StandInServer server, UUID id, String name, Location location) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.location = location;
    }

    /** The open window other than the player's own, or null. */
    View openView() { return open; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return open != null ? open : crafting; }
    /**
     * Unlike on a real server, no InventoryCloseEvent is called here.
     */
    @Override public void closeInventory() { open = null; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public InventoryView openInventory(Inventory inv) {
        // Unlike a real server, no InventoryOpenEvent is called, so the window always opens.
        open = new View((StandInInventory) inv, this);
        server.print("[" + name + "] opened: " + StandInServer.plain(open.title()));
        return open;
    }

    @Override
    public boolean teleport(Location to) {
        // A real server calls PlayerTeleportEvent and can refuse the move, but here it always
        // succeeds.
        location = to.clone();
        return true;
    }

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }
    @Override public boolean hasPermission(String permission) { return server.permits(this, permission); }
    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }

    /** An open inventory window: the top inventory above the player's own. */
    record View(StandInInventory top, StandInPlayer player) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return player.inventory; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public Component title() { return top.title; }

        @Override
        public ItemStack getItem(int rawSlot) {
            if (rawSlot < 0) return null;
            if (rawSlot < top.getSize()) return top.getItem(rawSlot);
            int i = rawSlot - top.getSize();
            if (i < 27) return player.inventory.getItem(9 + i);
            return i < 36 ? player.inventory.getItem(i - 27) : null;
        }
    }
}
