/*
 * Defines the fixed chart and stats windows, each with a label, a span in milliseconds and a point
 * limit. fromName parses player text into one of them.
 */
package com.example.emeraldstandard.market.stats;

import java.util.Locale;

/**
 * Chart and stats windows. History is kept seven days, so D7 is the widest.
 */
public enum MarketTimeframe {
    H1("1h", 3_600_000L, 60),
    H6("6h", 6L * 3_600_000L, 72),
    /**
     * Span divided by maxPoints gives 60 s for H1, 300 s for H6, 900 s for D1 and 5040 s for D7.
     */
    D1("1d", 86_400_000L, 96),
    D7("7d", 7L * 86_400_000L, 120);

    public final String label;
    public final long windowMillis;
    public final int maxPoints;

    MarketTimeframe(String label, long windowMillis, int maxPoints) {
        this.label = label;
        this.windowMillis = windowMillis;
        this.maxPoints = maxPoints;
    }

    /**
     * Matches the label ("1h") or the constant name ("h1") in any case; anything else gives fallback.
     */
    public static MarketTimeframe fromName(String name, MarketTimeframe fallback) {
        if (name == null) return fallback;
        String n = name.trim();
        for (MarketTimeframe t : values()) {
            // Labels are compared ignoring case, and names after root-locale upper-casing, so
            // "h1", "1H" and " 1h " all give H1.
            if (t.label.equalsIgnoreCase(n) || t.name().equals(n.toUpperCase(Locale.ROOT))) return t;
        }
        return fallback;
    }
}
