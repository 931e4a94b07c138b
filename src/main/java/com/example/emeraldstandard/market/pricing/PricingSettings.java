/*
 * Reads the market.pricing keys from the plugin configuration into one immutable record, with a
 * default for each missing key. Nothing here rereads the file, so a changed value applies only
 * when from is called again.
 */
package com.example.emeraldstandard.market.pricing;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The market.pricing.* settings, read once at start.
 */
public record PricingSettings(boolean historyEnabled, int bucketSeconds, int retentionBuckets,
                              boolean snapshotsEnabled, int snapshotEverySeconds, boolean preferMidWhenAvailable,
                              boolean smoothingEnabled, SmoothingType smoothingType,
                              int smaWindowBuckets, int emaWindowBuckets) {

    public enum SmoothingType { SMA, EMA }

    /**
     * The smoothing type is trimmed and upper-cased in the root locale before it is compared, so "
     * sma " also selects SMA.
     */
    public static PricingSettings from(FileConfiguration c) {
        String p = "market.pricing.";
        // An unknown smoothing type falls back to EMA, the default.
        SmoothingType type = "SMA".equals(c.getString(p + "smoothing.type", "EMA").trim().toUpperCase(Locale.ROOT))
                ? SmoothingType.SMA : SmoothingType.EMA;
        // Only retentionBuckets is clamped, so a configured 0 or -5 becomes 1 and every other
        // number is taken as read. The argument order must follow the record's components.
        return new PricingSettings(
                c.getBoolean(p + "history.enabled", true),
                c.getInt(p + "history.bucketSeconds", 300),
                Math.max(1, c.getInt(p + "history.retentionBuckets", 2016)),
                c.getBoolean(p + "snapshots.enabled", true),
                c.getInt(p + "snapshots.everySeconds", 60),
                c.getBoolean(p + "snapshots.preferMidWhenAvailable", true),
                c.getBoolean(p + "smoothing.enabled", true),
                type,
                c.getInt(p + "smoothing.smaWindowBuckets", 12),
                c.getInt(p + "smoothing.emaWindowBuckets", 12));
    }
}
