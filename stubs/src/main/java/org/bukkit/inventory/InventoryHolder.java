// Stand-in for the Paper server API: owns an inventory (GUIs use it to recognise their own).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
