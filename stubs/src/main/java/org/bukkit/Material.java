// Stand-in for the Paper server API: the materials, a subset with their item properties.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // Kinds: a = air, b = block (also an item), i = item, f = food, t = tool/armour (stacks to 1), p = stacks to 16.
    AIR('a'), EMERALD('i'), EMERALD_BLOCK('b'), DIAMOND('i'), DIAMOND_BLOCK('b'), IRON_INGOT('i'), IRON_BLOCK('b'),
    GOLD_INGOT('i'), GOLD_NUGGET('i'), GOLD_BLOCK('b'), COAL('i'), NETHERITE_INGOT('i'), LAPIS_LAZULI('i'), QUARTZ('i'),
    STONE('b'), DIRT('b'), GRASS_BLOCK('b'), SAND('b'), GRAVEL('b'), COBBLESTONE('b'), OAK_LOG('b'), OAK_PLANKS('b'),
    GLASS('b'), WHITE_WOOL('b'), OBSIDIAN('b'),
    COOKED_BEEF('f'), BREAD('f'), APPLE('f'), CARROT('f'), GOLDEN_APPLE('f'), WHEAT('i'), STICK('i'), STRING('i'),
    LEATHER('i'), BONE('i'), GUNPOWDER('i'),
    DIAMOND_SWORD('t'), IRON_SWORD('t'), DIAMOND_PICKAXE('t'), IRON_PICKAXE('t'), IRON_AXE('t'), IRON_SHOVEL('t'),
    IRON_HOE('t'), BOW('t'), ARROW('i'), SHIELD('t'), IRON_HELMET('t'), IRON_CHESTPLATE('t'), ELYTRA('t'),
    REDSTONE('i'), REDSTONE_TORCH('b'), REPEATER('b'), COMPARATOR('b'), PISTON('b'), HOPPER('b'), REDSTONE_BLOCK('b'),
    BOOK('i'), BOOKSHELF('b'), WRITABLE_BOOK('t'), LIME_DYE('i'), GRAY_DYE('i'), RED_DYE('i'), COMPASS('i'), CLOCK('i'),
    BARRIER('b'), PAPER('i'), MAP('i'), FILLED_MAP('i'), CHEST('b'), SUNFLOWER('b'), NAME_TAG('i'), EXPERIENCE_BOTTLE('i'),
    GRAY_STAINED_GLASS_PANE('b'), LIME_STAINED_GLASS_PANE('b'), RED_STAINED_GLASS_PANE('b'), OAK_SIGN('p'),
    ENDER_PEARL('p'), SNOWBALL('p'), EGG('p'), HOPPER_MINECART('t');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isItem() { return kind != 'a'; }

    public boolean isBlock() { return kind == 'b' || this == OAK_SIGN; }

    public boolean isEdible() { return kind == 'f'; }

    public int getMaxStackSize() {
        return switch (kind) {
            case 'a' -> 0;
            case 't' -> 1;
            case 'p' -> 16;
            default -> 64;
        };
    }

    /** Any case, spaces as underscores, an optional "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        // Only single spaces become underscores here; Bukkit's matchMaterial also turns runs of
        // whitespace into one underscore and drops other non-word characters.
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
