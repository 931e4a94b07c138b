/*
 * Scales market taxes, listing fees and listing limits by the credit tier the credit service
 * reports for a player. The constructor reads five multipliers for each of five tiers from config,
 * falling back to built-in values, and stores them under upper-case tier names. Each apply or
 * limit method then looks up the player's tier and multiplies the matching base value. When
 * effects are disabled, or the service, player or base is null, the input comes back unchanged.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.fees.FeePolicy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Applies credit-based multipliers to fees and limits.
 */
public final class CreditPolicyService {

    public record TierEffects(
            double buyTaxMultiplier,
            double sellTaxMultiplier,
            double listingFeeMultiplier,
            double openOrderLimitMultiplier,
            double storeListingLimitMultiplier
    ) {
    }

    private final CreditService credit;
    private final boolean enabled;
    /**
     * Keys are upper-case tier names, so the tier from a credit summary must be upper-cased before
     * lookup.
     */
    private final Map<String, TierEffects> byTier = new HashMap<>();

    public CreditPolicyService(CreditService credit, FileConfiguration cfg) {
        this.credit = credit;
        this.enabled = cfg.getBoolean("credit.effects.enabled", true);

        loadTier(cfg, "terrible", new TierEffects(1.50, 1.50, 1.50, 0.50, 0.50));
        loadTier(cfg, "bad", new TierEffects(1.20, 1.20, 1.20, 0.75, 0.75));
        // Okay uses all-1.0 values, so its fees and limits equal the base apart from rounding and
        // the floor of 1 on limits.
        loadTier(cfg, "okay", new TierEffects(1.00, 1.00, 1.00, 1.00, 1.00));
        loadTier(cfg, "good", new TierEffects(0.90, 0.90, 0.90, 1.25, 1.25));
        loadTier(cfg, "great", new TierEffects(0.80, 0.80, 0.80, 1.50, 1.50));
    }

    private void loadTier(FileConfiguration cfg, String key, TierEffects fallback) {
        String p = "credit.effects.tiers." + key;
        // The lower-case config key is stored upper-cased, so "terrible" becomes "TERRIBLE".
        byTier.put(key.toUpperCase(Locale.ROOT), new TierEffects(
                cfg.getDouble(p + ".buyTaxMultiplier", fallback.buyTaxMultiplier()),
                cfg.getDouble(p + ".sellTaxMultiplier", fallback.sellTaxMultiplier()),
                cfg.getDouble(p + ".listingFeeMultiplier", fallback.listingFeeMultiplier()),
                cfg.getDouble(p + ".openOrderLimitMultiplier", fallback.openOrderLimitMultiplier()),
                cfg.getDouble(p + ".storeListingLimitMultiplier", fallback.storeListingLimitMultiplier())
        ));
    }

    public boolean isEnabled() { return enabled; }

    public FeePolicy.Fees applyForOrderPlacer(UUID player,
                                              Material mat,
                                              FeePolicy.Fees base,
                                              boolean buyOrder,
                                              boolean sellOrder) {
        if (!enabled || credit == null || player == null || base == null) return base;
        TierEffects t = tierEffects(player);

        // Only the side being placed has its tax scaled, while the listing fee is scaled either
        // way. For example, a buy tax of 20000 ppm for a great-tier buy order becomes 16000.
        int buyTax = buyOrder ? multPpm(base.buyTaxPpm(), t.buyTaxMultiplier()) : base.buyTaxPpm();
        int sellTax = sellOrder ? multPpm(base.sellTaxPpm(), t.sellTaxMultiplier()) : base.sellTaxPpm();
        long listing = multCents(base.listingFeeCents(), t.listingFeeMultiplier());

        return new FeePolicy.Fees(buyTax, sellTax, listing);
    }

    public FeePolicy.Fees applyForBuyer(UUID player,
                                        Material mat,
                                        FeePolicy.Fees base) {
        if (!enabled || credit == null || player == null || base == null) return base;
        TierEffects t = tierEffects(player);
        return new FeePolicy.Fees(multPpm(base.buyTaxPpm(), t.buyTaxMultiplier()), base.sellTaxPpm(), base.listingFeeCents());
    }

    public FeePolicy.Fees applyForSeller(UUID player,
                                         Material mat,
                                         FeePolicy.Fees base) {
        if (!enabled || credit == null || player == null || base == null) return base;
        TierEffects t = tierEffects(player);
        return new FeePolicy.Fees(base.buyTaxPpm(), multPpm(base.sellTaxPpm(), t.sellTaxMultiplier()), base.listingFeeCents());
    }

    public int maxOpenOrders(UUID player, int baseLimit) {
        if (!enabled || credit == null || player == null) return baseLimit;
        TierEffects t = tierEffects(player);
        // The multiplier is held to at least 0.10 and the result to at least 1. For example, base
        // 50 at terrible 0.50 gives floor(25.0) = 25, and base 3 at 0.10 gives floor(0.3) = 0,
        // which is raised to 1.
        return Math.max(1, (int) Math.floor(baseLimit * Math.max(0.10, t.openOrderLimitMultiplier())));
    }

    public int maxStoreListings(UUID player, int baseLimit) {
        if (!enabled || credit == null || player == null) return baseLimit;
        TierEffects t = tierEffects(player);
        // This applies the same 0.10 and 1 floors as maxOpenOrders, using
        // storeListingLimitMultiplier instead.
        return Math.max(1, (int) Math.floor(baseLimit * Math.max(0.10, t.storeListingLimitMultiplier())));
    }

    /**
     * Unlike the other methods, this ignores the enabled flag. A trend of zero or more is prefixed
     * with a plus, and a negative trend shows its own minus sign, for example "7d -3".
     */
    public String shortTierTooltip(UUID player) {
        if (credit == null || player == null) return "Credit: unavailable";
        try {
            CreditService.Summary s = credit.summary(player);
            return "Credit " + s.score() + " (" + s.tier() + "), 7d " + (s.trend7d() >= 0 ? "+" : "") + s.trend7d();
        } catch (Exception e) {
            return "Credit: unavailable";
        }
    }

    private TierEffects tierEffects(UUID player) {
        // Starting at BAD means a failed summary prices the player as BAD. A tier name missing
        // from the map also falls back to BAD, and the all-1.0 record is used only if BAD itself
        // is absent.
        String t = "BAD";
        try {
            t = credit.summary(player).tier().toUpperCase(Locale.ROOT);
        } catch (Exception ignored) {
        }
        return byTier.getOrDefault(t, byTier.getOrDefault("BAD", new TierEffects(1,1,1,1,1)));
    }

    private static int multPpm(int ppm, double m) {
        // A negative multiplier counts as 0, and the product is rounded to the nearest ppm, for
        // example 12345 × 0.9 = 11110.5, which rounds to 11111.
        return Math.max(0, (int) Math.round(ppm * Math.max(0.0, m)));
    }

    private static long multCents(long cents, double m) {
        // Cents follow the same rule, for example 250 cents × 0.9 rounds to 225.
        return Math.max(0, Math.round(cents * Math.max(0.0, m)));
    }
}
