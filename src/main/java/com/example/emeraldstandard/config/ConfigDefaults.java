/*
 * Registers a default value for each setting the plugin reads. The settings cover teleport
 * requests, emerald backing, interest, difficulty, market pricing and fees, the player store,
 * homes, credit scoring and its tier effects, anti-abuse checks, treasury minting and loans. One
 * static call puts these defaults into the plugin's config and then saves it. Keys missing from a
 * server's file are filled in, and values already set there stay as they are. Keys are
 * dot-separated paths, and some are built in loops over category and tier names.
 */
package com.example.emeraldstandard.config;

import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigDefaults {

    /**
     * The class holds only a static method, so the private constructor keeps it from being
     * instantiated.
     */
    private ConfigDefaults() {
    }

    /**
     * Works on the plugin's loaded configuration object. Code that reads these paths before this
     * runs gets none of the defaults registered here, only its own fallback arguments.
     */
    public static void apply(Plugin plugin) {
        FileConfiguration c = plugin.getConfig();

        // Like every other key, this only fills a missing value. A file that already holds
        // configVersion keeps its own number, so raising this default does not change existing
        // files.
        c.addDefault("configVersion", 6);

        c.addDefault("tpa.timeoutSeconds", 60);

        // Emerald backing (fixed).
        c.addDefault("economy.emeraldPriceDollars", 25);
        c.addDefault("economy.allowWithdrawEmeralds", true);

        // Money supply
        // Optional treasury/minting constraints are configured separately under:
        //   treasury.enabled, treasury.reserve.dollars, treasury.minting.*
        c.addDefault("economy.treasuryAccount", "");

        // Interest (compounding)
        c.addDefault("economy.interest.enabled", false);
        c.addDefault("economy.interest.apyPercent", 2.5);
        // A compounding period of 3600 seconds is one hour, and applying interest every 600
        // seconds is every ten minutes.
        c.addDefault("economy.interest.compoundPeriodSeconds", 3600);
        c.addDefault("economy.interest.minBalanceDollars", 0);
        c.addDefault("economy.interest.maxBalanceDollars", -1);
        c.addDefault("economy.interest.applyOnlineEverySeconds", 600);

        // Backing model (for bank deposits/withdraw conversions)
        // mode: FIXED | HYBRID | FIAT | BASKET | EXTERNAL_DATA
        c.addDefault("economy.backing.mode", "FIXED");
        c.addDefault("economy.backing.useForBankConversion", true);
        // The figure 25 is set separately under five keys in this method: emeraldPriceDollars,
        // fixedEmeraldPriceDollars, marketFallbackDollars, fiat amountPerEmerald and the basket's
        // USD entry. Each is its own default, so changing one leaves the others at 25.
        c.addDefault("economy.backing.fixedEmeraldPriceDollars", 25.0);
        c.addDefault("economy.backing.marketFallbackDollars", 25.0);
        c.addDefault("economy.backing.hybrid.marketWeightPercent", 80.0);

        // Backing config sections
        c.addDefault("economy.backing.fiat.currency", "USD");
        c.addDefault("economy.backing.fiat.amountPerEmerald", 25.0);
        // Bukkit stores a Map value as a nested section, so this default appears in the file as
        // components with a single USD entry of 25.0.
        c.addDefault("economy.backing.basket.components", Map.of("USD", 25.0));

        // External data feed config (optional)
        c.addDefault("economy.backing.externalData.enabled", false);
        c.addDefault("economy.backing.externalData.provider", "FRANKFURTER");
        c.addDefault("economy.backing.externalData.endpoint", "https://api.frankfurter.dev/v1/latest");
        c.addDefault("economy.backing.externalData.baseCurrency", "USD");
        c.addDefault("economy.backing.externalData.refreshSeconds", 300);
        // A refresh every 300 seconds is every five minutes, and the 5000 millisecond timeout is
        // five seconds.
        c.addDefault("economy.backing.externalData.timeoutMillis", 5000);

        // Difficulty
        c.addDefault("difficulty.enabled", true);
        c.addDefault("difficulty.periodSeconds", 3600);
        // The three weights add up to 1.00 (0.45 + 0.35 + 0.20).
        c.addDefault("difficulty.weights.easy", 0.45);
        c.addDefault("difficulty.weights.normal", 0.35);
        c.addDefault("difficulty.weights.hard", 0.20);

        // Market
        c.addDefault("market.minPriceDollars", 0.01);
        c.addDefault("market.tradeByMaterialOnly", true);
        c.addDefault("market.maxOpenOrdersPerPlayer", 50);

        // Market pricing / history
        c.addDefault("market.pricing.history.enabled", true);
        c.addDefault("market.pricing.history.bucketSeconds", 300);
        // With 300-second buckets, 2016 buckets hold 604,800 seconds, which is seven days of price
        // history.
        c.addDefault("market.pricing.history.retentionBuckets", 2016);
        c.addDefault("market.pricing.snapshots.enabled", true);
        c.addDefault("market.pricing.snapshots.everySeconds", 60);
        c.addDefault("market.pricing.snapshots.preferMidWhenAvailable", true);
        c.addDefault("market.pricing.smoothing.enabled", true);
        c.addDefault("market.pricing.smoothing.type", "EMA"); // SMA or EMA
        c.addDefault("market.pricing.smoothing.smaWindowBuckets", 12);
        c.addDefault("market.pricing.smoothing.emaWindowBuckets", 12);

        // Market stats GUI
        c.addDefault("market.stats.defaultTimeframe", "H1");
        c.addDefault("market.stats.chartMap.enabled", true);
        c.addDefault("market.stats.chartMap.maxPoints", 120);
        c.addDefault("market.stats.chartMap.defaultShowAxes", true);
        c.addDefault("market.stats.chartMap.defaultShowLegend", true);

        // Market fees / taxes (per-item listing fee + buy/sell tax)
        c.addDefault("market.fees.defaults.buyTaxPercent", 0.0);
        c.addDefault("market.fees.defaults.sellTaxPercent", 0.0);
        c.addDefault("market.fees.defaults.listingFeeDollars", 0.0);

        // Each of the six category names gets the same three zero-valued keys, 18 defaults in all,
        // for example market.fees.categories.FOOD.sellTaxPercent. A category left out of this
        // array gets no default entries.
        for (String cat : new String[]{"BLOCKS", "ITEMS", "FOOD", "TOOLS", "COMBAT", "REDSTONE"}) {
            c.addDefault("market.fees.categories." + cat + ".buyTaxPercent", 0.0);
            c.addDefault("market.fees.categories." + cat + ".sellTaxPercent", 0.0);
            c.addDefault("market.fees.categories." + cat + ".listingFeeDollars", 0.0);
        }

        // An empty map gives no per-item fee entries by default.
        c.addDefault("market.fees.items", Map.of());

        // Player store
        c.addDefault("store.enabled", true);
        c.addDefault("store.maxListingsPerPlayer", 25);
        c.addDefault("store.blockIllegalItems", false);
        c.addDefault("store.listingExpiryDays", 0);

        // Homes
        c.addDefault("homes.maxNamedPerPlayer", 10);

        // Credit score
        c.addDefault("credit.enabled", true);
        // The starting score of 400 lies inside the 200 to 5000 range set by the next two keys.
        c.addDefault("credit.defaultScore", 400);
        c.addDefault("credit.minScore", 200);
        c.addDefault("credit.maxScore", 5000);

        // Maturity bonus: every N days of activity, +X% to score
        c.addDefault("credit.maturity.activityDaysStep", 10);
        c.addDefault("credit.maturity.bonusPerStepPercent", 10.0);

        // Anti-abuse weighting
        c.addDefault("credit.antiAbuse.enabled", true);
        c.addDefault("credit.antiAbuse.minNotionalDollars", 5.0);
        c.addDefault("credit.antiAbuse.tradeScorePerDollarDivisor", 250);

        // Specific anti-abuse signals (applied as multipliers)
        c.addDefault("credit.antiAbuse.diminishing.lookbackDays", 7);
        c.addDefault("credit.antiAbuse.diminishing.halfEveryTrades", 50); // weight halves after N trades
        c.addDefault("credit.antiAbuse.counterpartyConcentration.threshold", 0.60); // >60% with one partner
        c.addDefault("credit.antiAbuse.counterpartyConcentration.multiplier", 0.25);
        c.addDefault("credit.antiAbuse.cancellationAbuse.penaltyPoints", 1); // subtract 1 point per churn

        // Credit-driven policy effects (fees + limits)
        c.addDefault("credit.effects.enabled", true);
        // Every tier first gets neutral 1.0 multipliers. The explicit lines after the loop
        // register the same paths again for terrible, bad, good and great, and a later addDefault
        // on a path replaces the earlier default. As a result only okay keeps 1.0.
        for (String tier : new String[]{"terrible", "bad", "okay", "good", "great"}) {
            c.addDefault("credit.effects.tiers." + tier + ".buyTaxMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + tier + ".sellTaxMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + tier + ".listingFeeMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + tier + ".openOrderLimitMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + tier + ".storeListingLimitMultiplier", 1.0);
        }

        // Explicit policy matrix defaults
        c.addDefault("credit.effects.tiers.terrible.buyTaxMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.terrible.sellTaxMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.terrible.listingFeeMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.terrible.openOrderLimitMultiplier", 0.50);
        c.addDefault("credit.effects.tiers.terrible.storeListingLimitMultiplier", 0.50);

        c.addDefault("credit.effects.tiers.bad.buyTaxMultiplier", 1.20);
        c.addDefault("credit.effects.tiers.bad.sellTaxMultiplier", 1.20);
        c.addDefault("credit.effects.tiers.bad.listingFeeMultiplier", 1.20);
        c.addDefault("credit.effects.tiers.bad.openOrderLimitMultiplier", 0.75);
        c.addDefault("credit.effects.tiers.bad.storeListingLimitMultiplier", 0.75);

        c.addDefault("credit.effects.tiers.good.buyTaxMultiplier", 0.90);
        c.addDefault("credit.effects.tiers.good.sellTaxMultiplier", 0.90);
        c.addDefault("credit.effects.tiers.good.listingFeeMultiplier", 0.90);
        c.addDefault("credit.effects.tiers.good.openOrderLimitMultiplier", 1.25);
        c.addDefault("credit.effects.tiers.good.storeListingLimitMultiplier", 1.25);

        c.addDefault("credit.effects.tiers.great.buyTaxMultiplier", 0.80);
        c.addDefault("credit.effects.tiers.great.sellTaxMultiplier", 0.80);
        c.addDefault("credit.effects.tiers.great.listingFeeMultiplier", 0.80);
        c.addDefault("credit.effects.tiers.great.openOrderLimitMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.great.storeListingLimitMultiplier", 1.50);

        // Advanced anti-abuse detection
        c.addDefault("antiAbuseV2.enabled", true);
        c.addDefault("antiAbuseV2.velocity.samePairItemCooldownSeconds", 5);
        c.addDefault("antiAbuseV2.velocity.maxTradesPerMinutePerPlayer", 30);
        c.addDefault("antiAbuseV2.priceAnomaly.deviationPercent", 150.0);
        c.addDefault("antiAbuseV2.priceAnomaly.blockTrades", false);
        c.addDefault("antiAbuseV2.washGraph.uniqueCounterpartyThreshold", 4);
        c.addDefault("antiAbuseV2.washGraph.reciprocalRatioThreshold", 0.8);
        // A lookback of 86400 seconds covers one day of trades.
        c.addDefault("antiAbuseV2.washGraph.lookbackSeconds", 86400);

        // Treasury / minting controls
        c.addDefault("treasury.enabled", false);

        // Absolute backing reserve requirement ($)
        c.addDefault("treasury.reserve.dollars", 0.0);

        // Minting controls
        c.addDefault("treasury.minting.enabled", false);
        c.addDefault("treasury.minting.maxOutstandingDollars", 0.0);
        c.addDefault("treasury.minting.maxPerDayDollars", 0.0);

        // Loan agreements (credit-backed)
        c.addDefault("loans.enabled", false);

        // Global liquidity guardrails
        c.addDefault("loans.risk.debtToLiquidityCap", 2.0);
        c.addDefault("loans.risk.maxConcurrentLoans", 100);
        c.addDefault("loans.risk.maxConcurrentLoansPerPlayer", 3);

        // Signature/unsecured lending
        c.addDefault("loans.unsecured.minCreditScore", 600);
        c.addDefault("loans.unsecured.minPrincipalDollars", 25.0);
        c.addDefault("loans.unsecured.maxPrincipalDollars", 1000.0);
        c.addDefault("loans.unsecured.scoreHeadroomFactor", 1.0);

        // Pricing model + repayment policy
        c.addDefault("loans.pricing.baseApyPercent", 12.0);
        // The base APY of 12 lies between the minimum of 4 and the maximum of 40 set here.
        c.addDefault("loans.pricing.minApyPercent", 4.0);
        c.addDefault("loans.pricing.maxApyPercent", 40.0);
        c.addDefault("loans.pricing.minTermDays", 7);
        c.addDefault("loans.pricing.maxTermDays", 60);
        c.addDefault("loans.pricing.graceDays", 2);
        c.addDefault("loans.pricing.lateFeePercent", 2.0);
        c.addDefault("loans.repayment.autoDebit.enabled", true);
        c.addDefault("loans.repayment.autoDebit.everySeconds", 60);
        c.addDefault("loans.repayment.allowPartialPayments", true);

        // Collateral valuation
        c.addDefault("loans.collateral.defaultCollateralRatio", 0.50);
        c.addDefault("loans.collateral.materialRatios", Map.of());
        c.addDefault("loans.collateral.categoryRatios", Map.of());

        // copyDefaults has to be on before saveConfig. Without it the save writes only keys
        // already present in the file, and none of the defaults above reach disk. Values already
        // in the file are not overwritten.
        c.options().copyDefaults(true);
        plugin.saveConfig();
    }
}
