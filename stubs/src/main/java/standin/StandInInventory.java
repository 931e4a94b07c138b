// Stand-in for the Paper server: an inventory of item slots, and a player's.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    final Component title;

    StandInInventory(int size, InventoryHolder holder, Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    /** The stored stack itself, so changing its amount changes the slot; null when empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        if (s != null && (s.getType() == Material.AIR || s.getAmount() <= 0)) slots[index] = s = null;
        return s;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null || item.getType() == Material.AIR) continue;
            int rest = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < slots.length && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int k = Math.min(rest, max - s.getAmount());
                s.setAmount(s.getAmount() + k);
                rest -= k;
            }
            for (int i = 0; i < slots.length && rest > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack s = item.clone();
                s.setAmount(Math.min(rest, max));
                slots[i] = s;
                rest -= s.getAmount();
            }
            if (rest > 0) left.put(n, withAmount(item, rest));
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null) continue;
            int rest = item.getAmount();
            for (int i = 0; i < slots.length && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(item)) continue;
                int k = Math.min(rest, s.getAmount());
                s.setAmount(s.getAmount() - k);
                if (s.getAmount() <= 0) slots[i] = null;
                rest -= k;
            }
            if (rest > 0) left.put(n, withAmount(item, rest));
        }
        return left;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int have = 0;
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.isSimilar(item)) have += s.getAmount();
        }
        return have >= amount;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void clear() { Arrays.fill(slots, null); }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack s = item.clone();
        s.setAmount(amount);
        return s;
    }

    /** A player's 36 storage slots, 0-8 the hotbar. */
    static final class OfPlayer extends StandInInventory implements PlayerInventory {
        private int heldSlot;

        OfPlayer(HumanEntity owner) {
            // A real player inventory also has armour and off-hand slots, 41 in all, but here
            // there are only the 36 storage slots, and the held slot never leaves 0.
            super(36, owner, Component.text("Inventory"));
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack s = getItem(heldSlot);
            return s != null ? s : new ItemStack(Material.AIR, 0);
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
        @Override public int getHeldItemSlot() { return heldSlot; }
    }
}
