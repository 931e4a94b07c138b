// Stand-in for the Paper server API: an item's meta (name, lore, enchantments).
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.enchantments.Enchantment;

/**
 * On a real server ItemMeta is an interface whose instances come from the item factory, but here
 * it is a class with a public constructor.
 */
public class ItemMeta implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    // Components are kept as JSON so the meta survives object streams.
    private String displayName;
    private ArrayList<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();

    /** Made by ItemStack.getItemMeta. */
    public ItemMeta() {}

    public Component displayName() { return displayName == null ? null : json().deserialize(displayName); }
    public void displayName(Component name) { displayName = name == null ? null : json().serialize(name); }
    public boolean hasDisplayName() { return displayName != null; }

    public List<Component> lore() {
        return lore == null ? null : lore.stream().map(json()::deserialize).toList();
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines.stream().map(json()::serialize).toList());
    }

    public boolean hasLore() { return lore != null; }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(ench, level), level);
    }

    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }

    // Nothing in the stand-in sets custom model data.
    public boolean hasCustomModelData() { return false; }

    @Override
    @SuppressWarnings("unchecked")
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            if (lore != null) copy.lore = new ArrayList<>(lore);
            copy.enchants = (LinkedHashMap<Enchantment, Integer>) enchants.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants); }

    private static GsonComponentSerializer json() { return GsonComponentSerializer.gson(); }
}
