// Stand-in for the Paper server API: a few enchantments (an enum here, so streams keep them by name).
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS(5), EFFICIENCY(5), UNBREAKING(3), MENDING(1);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }
}
