/*
 * Works out the buy tax, sell tax and listing fee for a material from the plugin configuration.
 * Defaults and the material's category values are added together field by field, and a
 * per-material section then overrides any field it names. Rates are kept as parts per million and
 * fees as cents, so callers work in whole numbers.
 */
package com.example.emeraldstandard.fees;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Market fees per material: market.fees.defaults plus the material's category under
 * market.fees.categories; an entry under market.fees.items.MATERIAL replaces the result key by key.
 */
public final class FeePolicy {

    /**
     * Tax rates are in parts per million of the trade value, and the listing fee is in cents.
     */
    public record Fees(int buyTaxPpm, int sellTaxPpm, long listingFeeCents) {}

    private final FileConfiguration cfg;

    public FeePolicy(FileConfiguration cfg) {
        this.cfg = cfg;
    }

    public Fees feesFor(Material material) {
        // A missing section falls back to zeros, so a material with no defaults and no category
        // entry pays nothing; defaults of 1% (10,000 ppm) plus a category of 0.5% (5,000) give
        // 15,000 ppm.
        Fees base = read(cfg.getConfigurationSection("market.fees.defaults"), new Fees(0, 0, 0));
        Fees cat = read(cfg.getConfigurationSection("market.fees.categories." + category(material)), new Fees(0, 0, 0));
        Fees sum = new Fees(base.buyTaxPpm() + cat.buyTaxPpm(), base.sellTaxPpm() + cat.sellTaxPpm(),
                base.listingFeeCents() + cat.listingFeeCents());
        // The item section starts from the sum, so it replaces only the keys it contains, and a
        // missing item section returns the sum unchanged.
        return read(cfg.getConfigurationSection("market.fees.items." + material.name()), sum);
    }

    /**
     * One of BLOCKS, ITEMS, FOOD, TOOLS, COMBAT, REDSTONE. Redstone parts are checked first, since
     * many of them are blocks too.
     */
    public String category(Material m) {
        // The checks run in a fixed order: redstone names, then combat, then tools, then edible,
        // then block, then anything else; a HOPPER or STICKY_PISTON is a block but lands in
        // REDSTONE.
        String n = m.name();
        if (n.startsWith("REDSTONE") || n.equals("REPEATER") || n.equals("COMPARATOR") || n.endsWith("PISTON")
                || n.equals("HOPPER") || n.equals("OBSERVER") || n.equals("LEVER") || n.equals("DISPENSER") || n.equals("DROPPER")) {
            return "REDSTONE";
        }
        if (n.endsWith("_SWORD") || n.equals("BOW") || n.equals("CROSSBOW") || n.equals("ARROW") || n.equals("SHIELD")
                || n.equals("TRIDENT") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")) {
            return "COMBAT";
        }
        if (n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE") || n.equals("SHEARS")) {
            return "TOOLS";
        }
        if (m.isEdible()) return "FOOD";
        if (m.isBlock()) return "BLOCKS";
        return "ITEMS";
    }

    // Percent to ppm is x10,000 (2.5% is 25,000 ppm); dollars to cents rounds.
    private static Fees read(ConfigurationSection s, Fees fallback) {
        if (s == null) return fallback;
        // Each key is read only when present, so an absent key keeps the fallback's field instead
        // of becoming zero; 0.015 dollars rounds to 2 cents.
        return new Fees(
                s.contains("buyTaxPercent") ? (int) Math.round(s.getDouble("buyTaxPercent") * 10_000.0) : fallback.buyTaxPpm(),
                s.contains("sellTaxPercent") ? (int) Math.round(s.getDouble("sellTaxPercent") * 10_000.0) : fallback.sellTaxPpm(),
                s.contains("listingFeeDollars") ? Math.round(s.getDouble("listingFeeDollars") * 100.0) : fallback.listingFeeCents());
    }
}
