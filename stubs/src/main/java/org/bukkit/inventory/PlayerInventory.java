// Stand-in for the Paper server API: a player's 36 storage slots, 0-8 the hotbar.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** An AIR stack when the held slot is empty. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();
}
