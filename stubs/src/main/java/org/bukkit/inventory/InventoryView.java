// Stand-in for the Paper server API: an open inventory window, the top inventory above the player's own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    Component title();
    /** Raw slots below the top size are the top's; the rest are the player's (storage 9-35, then hotbar 0-8). */
    ItemStack getItem(int rawSlot);
}
